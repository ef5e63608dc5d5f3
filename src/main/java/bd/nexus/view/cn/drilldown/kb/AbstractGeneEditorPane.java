package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.GeneInfo;
import bd.nexus.view.cn.RegionSearchService;
import bd.uiutil.fxcomponents.NameAndNoteEditorPane;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.Pair;
import legacy.bd.util.UserInputException;

/**
 * Base editor pane for a list of genes
 * 
 * @param <T>
 *            the entity type
 */
public abstract class AbstractGeneEditorPane<T extends GeneInfo> extends NameAndNoteEditorPane<T, String> {

    private RegionSearchService searcher;

    /**
     * Constructor
     * 
     * @param initialValues
     *            the initial list of genes
     * @param isEditable
     *            whether or not the component is editable
     * @param organism
     *            the organism used to validate gene symbols
     */
    AbstractGeneEditorPane(List<T> initialValues, boolean isEditable, OrganismInfo organism) {
        // The one isEditable flag is passed for all three boolean options of the superclass, so a
        // read-only pane has every editing option off.
        super(initialValues, isEditable, isEditable, isEditable, getHeaderComponent());
        // The search service is bound to the organism given here, and every symbol typed into this
        // pane is validated against it.
        searcher = new RegionSearchService(organism);
    }

    private static Label getHeaderComponent() {
        return new Label("Relevant Genes");
    }

    @Override
    public String getDisplayName(GeneInfo item) {
        return item.getName();
    }

    @Override
    public Pair<String, String> getNameAndNote(GeneInfo item) {
        return new Pair<String, String>(item.getName(), item.getNote());
    }

    @Override
    public String getColumnName() {
        return "Gene Symbol";
    }

    @Override
    protected void setNameColCellFactory(TableColumn<T, T> col) {
        col.setCellFactory(column -> new HyperlinkedNameCell());
    }

    @Override
    public void addComparator(TableView<T> table, TableColumn<T, T> column) {
        column.setComparator(new Comparator<T>() {
            @Override
            public int compare(T v1, T v2) {
                // String.compareTo is case-sensitive, so uppercase symbols sort before lowercase
                // ones, and a gene with a null name throws here.
                return v1.getName().compareTo(v2.getName());
            }
        });
        // Putting the column into the sort order makes the table sort by gene symbol as soon as it
        // is shown.
        table.getSortOrder().add(column);
    }

    @Override
    protected String itemNamePlural() {
        return "genes";
    }

    /**
     * Returns the accepted canonical symbol. For an unknown, duplicate or ambiguous symbol, or a
     * declined alias conversion, it consumes the event and returns null.
     */
    @Override
    public String processEntry(TableView<T> table, ActionEvent e, String name, int rowIndex) {
        try {
            Optional<GeneValidationResult> validationResult = validateGene(name);
            // An unknown symbol becomes a UserInputException, which the catch below shows as an
            // error dialog.
            GeneValidationResult geneValidationResult = validationResult.orElseThrow(
                    () -> new UserInputException("Gene symbol " + name + " does not exist."));
            Optional<String> geneName = checkEntry(geneValidationResult, name, rowIndex);

            if (geneName.isPresent()) {
                return geneName.get();
            } else {
                // An empty result here means the user did not confirm the alias conversion.
                e.consume();
            }

        } catch (UserInputException uex) {
            e.consume();
            showConfirmationDialog(uex.getMessage(), "Error");
        }

        return null;
    }

    /**
     * Checks if entry validation was successful and display confirmation dialogs accordingly.
     *
     * @param geneValidationResult
     *            The {@link GeneValidationResult} for the submitted gene symbol.
     * @param gene
     *            The original submitted entry
     * @param index
     *            The index of the current element
     *
     * @return An {@link Optional} containing the accepted gene symbol
     * @throws UserInputException
     *             If the entry was deemed invalid
     */
    private Optional<String> checkEntry(GeneValidationResult geneValidationResult, String gene, int index)
            throws UserInputException {

        // Stays empty unless a symbol is accepted.
        Optional<String> result = Optional.empty();

        if (geneValidationResult.isGene()) { //Canonical gene symbol
            // For a canonical match, validateGene stores the typed symbol itself as the only
            // entry.
            String g = geneValidationResult.genes.get(0);
            checkDuplicates(g, index);
            result = Optional.of(g);

        } else if (geneValidationResult.isGeneAlias()) { //Alias
            if (geneValidationResult.isSingleGene()) {
                String canonical = geneValidationResult.genes.get(0);
                // Duplicates are checked before the dialog, so an alias whose canonical form is
                // already listed is rejected without asking.
                checkDuplicates(canonical, index);
                final String confirmationMsg = "Gene symbol " + gene + " is alias and will be converted to canonical form: " + canonical;
                Optional<ButtonType> buttonClicked = showConfirmationDialog(confirmationMsg, "Warning", true);

                // Closing the dialog or pressing any button other than OK leaves the result empty.
                if (buttonClicked.isPresent() && buttonClicked.get() == ButtonType.OK) {
                    result = Optional.of(canonical);
                }

            } else {
                // An alias that maps to several genes is rejected, and every candidate is listed
                // so the user can pick one.
                throw new UserInputException("Gene symbol " + gene + " is alias and maps to multiple canonical genes. "
                        + "Please enter one of the following instead: " + String.join(", ", geneValidationResult.genes));
            }
        }
        return result;
    }

    @Override
    public T updateRowItem(T item, String name, String note) {
        item.setName(name);
        item.setNote(note);
        return item;
    }

    /**
     * Attempts to interpret the gene symbol as a gene name or alias using gene annotations.
     * Will return a {@link GeneValidationResult} with the symbol types or nothing if neither were matched.
     *
     * @param symbol
     *            The gene symbol to validate
     *
     * @return A {@link GeneValidationResult} with the symbol types if was valid
     */
    private Optional<GeneValidationResult> validateGene(String symbol) {

        // Only gene-name and gene-alias interpretations are requested, so a non-empty result is
        // one of these two.
        RegionSearchService.SearchResult result = searcher.searchWithInterpretation(symbol,
                EnumSet.of(RegionSearchService.QueryInterpretation.GENE_NAME, RegionSearchService.QueryInterpretation.GENE_ALIAS));

        if (result.nonEmpty()) {
            if (result.getInterpretation() == RegionSearchService.QueryInterpretation.GENE_NAME) {
                // A name match keeps the symbol exactly as typed instead of using the genes from
                // the search result.
                return Optional.of(new GeneValidationResult(Collections.singletonList(symbol), RegionSearchService.QueryInterpretation.GENE_NAME));
            }
            // Any other non-empty result is treated as an alias. Its gene list may hold one or
            // several canonical symbols.
            return Optional.of(new GeneValidationResult(result.getGenes(), RegionSearchService.QueryInterpretation.GENE_ALIAS));
        }

        return Optional.empty();
    }

    /**
     * Checks for duplicate entries and throws a UserInputException if a duplicate is found.
     *
     * @param id
     *            The gene symbol to check for duplicates
     * @param indexToIngore
     *            The index of the current entry so we don't throw an exception for it
     * @throws UserInputException
     *             If a duplicate is found
     */
    private void checkDuplicates(String id, int indexToIngore) throws UserInputException {
        // Names are compared case-insensitively, so "tp53" clashes with "TP53". The row being
        // edited is skipped, so re-entering a row's own symbol passes.
        for (int i = 0; i < getElements().size(); i++) {
            GeneInfo info = getElements().get(i);
            if (info.getName().equalsIgnoreCase(id) && i != indexToIngore) {
                throw new UserInputException("Gene symbol " + info.getName() + " has already been entered.");
            }
        }
    }

    /**
     * Small inner-class to represent the result of gene symbol validation.
     * Contains the lists of gene symbols and the mapping type used if it was an alias and the mapping succeeded.
     */
    private static class GeneValidationResult {

        private final List<String> genes;
        private final RegionSearchService.QueryInterpretation interpretation;

        boolean isGene() {
            return interpretation == RegionSearchService.QueryInterpretation.GENE_NAME;
        }

        boolean isGeneAlias() {
            return interpretation == RegionSearchService.QueryInterpretation.GENE_ALIAS;
        }

        boolean isSingleGene() {
            return genes.size() == 1;
        }

        public GeneValidationResult(List<String> genes, RegionSearchService.QueryInterpretation interpretation) {
            this.genes = genes;
            this.interpretation = interpretation;
        }
    }

}
