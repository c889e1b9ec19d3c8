/*
 * Sends the new language, title, order number and content of the help article with the given id.
 * Each setter adds one parameter, numbers go out as decimal text, and the result is always null.
 */
package bravevex.lonicera.network.help;

import bravevex.lonicera.net.ApiRequest;

/**
 * Replaces a help article's language, title, order and content.
 */
public class UpdateArticleRequest extends ApiRequest<Void> {

    /**
     * The id picks which article the other fields overwrite.
     */
    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setLanguage(String language) {
        addParam("language", language);
    }

    public void setTitle(String title) {
        addParam("title", title);
    }

    public void setOrderNumber(int orderNumber) {
        addParam("orderNumber", String.valueOf(orderNumber));
    }

    public void setContent(String content) {
        addParam("content", content);
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        return null;
    }

    @Override
    public String getPath() {
        return "/help/updateArticle";
    }
}
