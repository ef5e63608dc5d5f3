/*
 * Contract for a report block that hands itself to a visitor.
 */
package bd.nexus.admin.templateReport;

/**
 * One block of a variant interpretation (a paragraph, a list or a table), written into the report
 * by a visitor.
 */
interface InterpretationHtmlObject {

    void accept(HtmlObjectVisitor visitor);
}
