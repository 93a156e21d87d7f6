/* Stand-in for the host platform's AlgoX/algo API: outcome callback of JobSession.asyncCommit. */
package kd.bos.algox;

public interface AlgoXCallBack {
    void onFinished();

    void onFailed(Exception e);
}
