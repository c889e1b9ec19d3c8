/*
 * Plain container of six totals, all starting at 0, with no logic of its own.
 */
package bravevex.lonicera.model;

/**
 * 一个时间段的收支合计，以及下一个时间段的合计
 *
 */
public class Summary {
    public double income;
    public double expense;
    public double transfer;
    public double saving;
    public double budget;
    public double remaining;
}
