// Stand-in for the Zego Express SDK (not served by any registry): room scenario of the engine profile.
package im.zego.zegoexpress.constants;

public enum ZegoScenario {
    /**
     * Only this scenario exists here; the SDK defines more, such as GENERAL.
     */
    STANDARD_VIDEO_CALL(4);

    private final int value;

    ZegoScenario(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZegoScenario getZegoScenario(int value) {
        for (ZegoScenario scenario : values()) {
            if (scenario.value == value) return scenario;
        }
        throw new RuntimeException("The enumeration cannot be found");
    }
}
