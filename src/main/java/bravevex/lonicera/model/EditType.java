/*
 * Carries no stored codes, so only the names and ordinals tell the values apart.
 */
package bravevex.lonicera.model;

/**
 * 编辑交易的方式：新增、修改或复制
 */
public enum EditType {
    ADD, EDIT, COPY
}
