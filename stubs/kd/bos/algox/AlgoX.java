/* Stand-in for the host platform's AlgoX/algo API: entry point creating job sessions of the in-memory engine. */
package kd.bos.algox;

public class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String id, String name) {
        return new JobSession(id, name);
    }
}
