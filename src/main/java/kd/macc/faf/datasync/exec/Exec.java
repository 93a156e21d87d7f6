/*
 * Generic one-call contract; AlgoxSummaryExec maps a JobSession to a Boolean.
 */
package kd.macc.faf.datasync.exec;

public interface Exec<T, R> {
	
	R exec(T t);

}
