/*
 * Declares a single source constant, USER, for transaction records.
 */
package bravevex.lonicera.model;

/**
 * 交易记录的来源
 */
public enum SourceType {
    USER
}
