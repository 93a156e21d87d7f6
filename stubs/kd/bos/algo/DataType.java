/* Stand-in for the host platform's AlgoX/algo API: column data types (compared by identity). */
package kd.bos.algo;

import java.io.Serializable;

public final class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType LongType = new DataType("LongType");
    public static final DataType StringType = new DataType("StringType");
    public static final DataType BigDecimalType = new DataType("BigDecimalType");
    public static final DataType IntegerType = new DataType("IntegerType");
    public static final DataType BooleanType = new DataType("BooleanType");
    public static final DataType DateType = new DataType("DateType");
    public static final DataType TimestampType = new DataType("TimestampType");

    private static final DataType[] ALL = {LongType, StringType, BigDecimalType, IntegerType, BooleanType, DateType, TimestampType};

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** Keeps identity equality after deserialization. */
    private Object readResolve() {
        for (DataType t : ALL) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
