/*
 * Asks the server to delete the help article with the given id. The id goes out as decimal text,
 * and the result is always null.
 */
package bravevex.lonicera.network.help;

import bravevex.lonicera.net.ApiRequest;

/**
 * Deletes a help article.
 */
public class DeleteArticleRequest extends ApiRequest<Void> {

    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        return null;
    }

    @Override
    public String getPath() {
        return "/help/deleteArticle";
    }
}
