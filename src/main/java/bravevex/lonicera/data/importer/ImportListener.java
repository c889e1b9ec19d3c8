package bravevex.lonicera.data.importer;

/**
 * 导入监听
 *
 */
public interface ImportListener {
    /**
     * 成功
     */
    void onSuccess();

    /**
     * 失败
     *
     * @param e 如果异常，则是具体的异常
     */
    void onFailure(Exception e);

    /**
     * 进度
     *
     * @param progress 进度
     * @param message  提示信息
     */
    void onProgress(int progress, String message);
}
