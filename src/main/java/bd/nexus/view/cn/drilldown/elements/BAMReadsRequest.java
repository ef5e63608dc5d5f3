/*
 * Range of positions, from start to end, whose reads are to be fetched.
 */
package bd.nexus.view.cn.drilldown.elements;

interface BAMReadsRequest {

    int getStart();
    
    int getEnd();
    
}
