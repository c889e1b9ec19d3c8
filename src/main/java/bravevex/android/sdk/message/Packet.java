package bravevex.android.sdk.message;

/**
 * A message of the message channel: a request carrying an action and its content, or the
 * response that answers it with a result and a status.
 */
public class Packet {

    public enum Type {
        REQUEST,
        RESPONSE
    }

    private long id;
    private Type type = Type.REQUEST;
    private String action;
    private String content;
    private String targetId;
    private long time;
    private String result;
    private int status;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The account book the packet is meant for.
     */
    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
