package bravevex.lonicera.widget;

/**
 * 文本输入过滤器：名称类的输入只接受普通文字，表情符号被去掉
 */
public class TextInputFilter extends EmojiFilter {
}
