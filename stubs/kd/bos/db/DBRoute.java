/* Stand-in for the host platform's database route: every named route reaches the one H2 database behind DB. */
package kd.bos.db;

public class DBRoute {
    private DBRoute() {
    }

    public static DBRoute of(String name) {
        return new DBRoute();
    }
}
