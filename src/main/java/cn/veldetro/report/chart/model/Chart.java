/*
 * Declares an empty chart model class with no members.
 */
package cn.veldetro.report.chart.model;

public class Chart {
}
