/*
 * Base for image sources: reports local by default and holds a volatile cancelled flag that cancel
 * sets from any thread and subclasses check before opening.
 */
package bravevex.android.sdk.image.source;

import bravevex.android.sdk.image.ImageSource;

/**
 * 抽象图片数据源，用于创建具体的图片数据源。可取消。
 */
public abstract class AbstractImageSource implements ImageSource {

    @Override
    public boolean isRemote() {
        return false;
    }

    /**
     * 是否已经取消
     */
    protected volatile boolean cancelled;

    @Override
    public void cancel() {
        this.cancelled = true;
    }

}
