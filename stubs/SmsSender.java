// Stand-in for the SMS billing helper, which no package registry serves. It is a billing
// stand-in: it sends no message and answers unpaid, so nothing it does grants a purchase.
// The last message asked for is kept so that a test can see what the game would have sent.
public final class SmsSender {
    static String lastPort;
    static String lastText;

    public SmsSender() {
    }

    /** Sends nothing; returns false: the purchase is not paid. */
    public static boolean sendSms(String port, String text) {
        lastPort = port;
        lastText = text;
        return false;
    }
}
