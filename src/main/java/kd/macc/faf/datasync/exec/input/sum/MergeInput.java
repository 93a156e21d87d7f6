/*
 * The inputs of one summary batch: the summary rows and the detail rows of the same orgs and
 * periods.
 */
package kd.macc.faf.datasync.exec.input.sum;

import java.io.Serializable;

import kd.bos.algo.Input;

public class MergeInput implements Serializable {

	private static final long serialVersionUID = 1L;

	private Input[] sumInput;
	private Input[] detailInput;

	public Input[] getSumInput() {
		return sumInput;
	}

	public void setSumInput(Input[] sumInput) {
		this.sumInput = sumInput;
	}

	public Input[] getDetailInput() {
		return detailInput;
	}

	public void setDetailInput(Input[] detailInput) {
		this.detailInput = detailInput;
	}
}
