/*
 * The single persistence type for SNP calls, reachable only through MODULE$.
 */
package bd.nexus.view.cn.drilldown;

public final class SNP_NOTES$ extends PersistenceManager.PersistType {

    public static final SNP_NOTES$ MODULE$ = new SNP_NOTES$();

    private SNP_NOTES$() {
        super(CallDetails.CallType.SNP);
    }
}
