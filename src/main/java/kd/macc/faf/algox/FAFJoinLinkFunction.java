/*
 * Joins a row with its linked row: the result holds every left field followed by the link's
 * select fields except the right key; without a linked row those extra fields are null.
 */
package kd.macc.faf.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

public class FAFJoinLinkFunction extends JoinFunction {

	private static final long serialVersionUID = 1L;

	private final int leftCount;
	/**
	 * Positions, in the linked row, of the fields appended to the result.
	 */
	private final int[] rightIndexes;
	private final RowMeta resultRowMeta;

	public FAFJoinLinkFunction(RowMeta left, FAFJoinLinkInfo link) {
		this.leftCount = left.getFieldCount();
		// The linked row follows the select field order; its types come from the link's input.
		RowMeta rightMeta = FAFAlgoX.createOrmInput(link).getRowMeta();
		List<String> names = new ArrayList<>(Arrays.asList(left.getFieldNames()));
		List<DataType> types = new ArrayList<>(Arrays.asList(left.getDataTypes()));
		List<Integer> indexes = new ArrayList<>();
		String[] rightNames = rightMeta.getFieldNames();
		for (int i = 0; i < rightNames.length; i++) {
			if (!rightNames[i].equalsIgnoreCase(link.getRightField())) {
				indexes.add(i);
				names.add(rightNames[i]);
				types.add(rightMeta.getDataTypes()[i]);
			}
		}
		this.rightIndexes = indexes.stream().mapToInt(Integer::intValue).toArray();
		this.resultRowMeta = new RowMeta(names.toArray(new String[0]), types.toArray(new DataType[0]));
	}

	@Override
	public RowX join(RowX left, RowX right) {
		RowX result = new RowX(leftCount + rightIndexes.length);
		for (int i = 0; i < leftCount; i++) {
			result.set(i, left.get(i));
		}
		for (int i = 0; i < rightIndexes.length; i++) {
			result.set(leftCount + i, right == null ? null : right.get(rightIndexes[i]));
		}
		return result;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return resultRowMeta;
	}
}
