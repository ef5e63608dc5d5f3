/*
 * Asks which CN, SNP, sequence variant and structural variant data is available.
 */
package bd.nexus.view.cn.drilldown;

public interface ModalityInfo
{
  boolean hasCnCalls();

  boolean hasCnProbes();

  boolean hasSnpCalls();

  boolean hasSnpProbes();
  
  boolean hasSeqvarData();
  
  boolean hasSvData();
}
