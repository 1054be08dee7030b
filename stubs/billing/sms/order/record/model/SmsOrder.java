/*
 * Holds an SMS billing order's fields, each read by a getter and written by a setter that stores
 * its argument as given, without checks.
 */
package billing.sms.order.record.model;

/**
 * Stand-in for the SMS billing order record: it only holds the values that RecordStoreCodec
 * writes and reads. A new order is unpaid: state 0, not enabled.
 */
public final class SmsOrder {
    private int revision;
    private int code;
    private String key;
    private String value;
    private String extra;
    private int count;
    private String label;
    private String text;
    private boolean enabled;
    private int state;
    private long timestamp;

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
