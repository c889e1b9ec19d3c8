package bravevex.lonicera.sync;

/**
 * 同步一个账本的数据
 */
public class BookSync {

    public interface SyncListener {
        void onSuccess();

        void onFailure(int resultCode);
    }
}
