/*
 * A one-argument function from A to B, used for instance by StringUtil.separate.
 */
package bd.common.util;

@FunctionalInterface
public interface Fun<A, B> {

    B eval(A val);
}
