/*
 * Lets callers compute a value per vendor type without checking the class of an event's vendor
 * facts.
 */
package bd.nexus.io.sv;

import bd.nexus.io.bionano.sv.BnSvInfo;

/**
 * Reads a value from the vendor-specific part of an SV event.
 */
@FunctionalInterface
public interface SvInfoVisitor<T> {

    T visit(BnSvInfo bnSvInfo);
}
