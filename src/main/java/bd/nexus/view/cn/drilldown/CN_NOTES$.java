/*
 * A single shared instance, MODULE$, of the copy-number persist type.
 */
package bd.nexus.view.cn.drilldown;

public final class CN_NOTES$ extends PersistenceManager.PersistType {

    public static final CN_NOTES$ MODULE$ = new CN_NOTES$();

    private CN_NOTES$() {
        super(CallDetails.CallType.CN);
    }
}
