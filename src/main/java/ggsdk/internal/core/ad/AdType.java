package ggsdk.internal.core.ad;

/**
 * The ad types that the service's "type" field names.
 */
public enum AdType {
    SPLASH(1),
    SQUARE(2),
    SQUARE_GROUP(3);

    public final int type;

    AdType(int type) {
        this.type = type;
    }
}
