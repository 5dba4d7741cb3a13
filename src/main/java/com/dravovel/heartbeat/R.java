package com.dravovel.heartbeat;

/**
 * Class containing all resource IDs used by the application.
 */
public final class R {
    private R() {}

    /**
     * Color resources.
     */
    public static final class color {
        private color() {}
        public static final int black = 0x7f050021;
        public static final int purple_200 = 0x7f0502f6;
        public static final int purple_500 = 0x7f0502f7;
        public static final int purple_700 = 0x7f0502f8;
        public static final int red = 0x7f0502f9;
        public static final int teal_200 = 0x7f050306;
        public static final int teal_700 = 0x7f050307;
        public static final int transparency = 0x7f05030a;
        public static final int white = 0x7f05030b;
    }

    /**
     * Drawables containing image and animation files.
     */
    public static final class drawable {
        private drawable() {}
        /** Drawable: ic_launcher_background */
        public static final int ic_launcher_background = 0x7f070091;
        /** Drawable: ic_launcher_foreground */
        public static final int ic_launcher_foreground = 0x7f070092;
    }

    /**
     * Layouts defining the UI structure.
     */
    public static final class layout {
        private layout() {}
        /** Layout: activity_main.xml */
        public static final int activity_main = 0x7f0b001c;
    }

    /**
     * Mipmap images for app icons and adaptive icons.
     */
    public static final class mipmap {
        private mipmap() {}
        /** Mipmap: ic_launcher */
        public static final int ic_launcher = 0x7f0d0000;
        /** Mipmap: ic_launcher_round */
        public static final int ic_launcher_round = 0x7f0d0001;
    }

    /**
     * String resources for UI text and configuration.
     */
    public static final class string {
        private string() {}
        /** String: BloodOxygen */
        public static final int BloodOxygen = 0x7f0f0000;
        /** String: HeartRate */
        public static final int HeartRate = 0x7f0f0001;
        /** String: Temperature1 */
        public static final int Temperature1 = 0x7f0f0002;
        /** String: Temperature2 */
        public static final int Temperature2 = 0x7f0f0003;
        /** String: app_name */
        public static final int app_name = 0x7f0f0020;
        /** String: cmdTopic */
        public static final int cmdTopic = 0x7f0f0033;
        /** String: iotTopic */
        public static final int iotTopic = 0x7f0f003b;
        /** String: setting */
        public static final int setting = 0x7f0f00aa;
        /** String: todo */
        public static final int todo = 0x7f0f00ae;
        /** String: warning */
        public static final int warning = 0x7f0f00af;
        /** String: zero */
        public static final int zero = 0x7f0f00b0;
        /** String: zeroB */
        public static final int zeroB = 0x7f0f00b1;
        /** String: zeroC */
        public static final int zeroC = 0x7f0f00b2;
        /** String: zeroPercent */
        public static final int zeroPercent = 0x7f0f00b3;
    }

    /**
     * Style resources for UI components.
     */
    public static final class style {
        private style() {}
        /** Style: Theme.主题 */
        public static final int Theme_主题 = 0x7f100278;
    }

    /**
     * XML resources for backup and data extraction rules.
     */
    public static final class xml {
        private xml() {}
        /** XML: backup_rules */
        public static final int backup_rules = 0x7f120000;
        /** XML: data_extraction_rules */
        public static final int data_extraction_rules = 0x7f120001;
    }

    /**
     * View IDs used in layout files and runtime references.
     */
    public static final class id {
        private id() {}
        /** ID: TextViewWarning */
        public static final int TextViewWarning = 0x7f08000e;
        /** ID: all */
        public static final int all = 0x7f08004b;
        /** ID: bg */
        public static final int bg = 0x7f08005e;
        /** ID: bpmThreshold */
        public static final int bpmThreshold = 0x7f080065;
        /** ID: bpmThresholdButton */
        public static final int bpmThresholdButton = 0x7f080066;
        /** ID: bpmThresholdEditTextNumber */
        public static final int bpmThresholdEditTextNumber = 0x7f080067;
        /** ID: displayText */
        public static final int displayText = 0x7f0800a4;
        /** ID: editLayout */
        public static final int editLayout = 0x7f0800b3;
        /** ID: headLayout */
        public static final int headLayout = 0x7f0800d9;
        /** ID: infoLayout */
        public static final int infoLayout = 0x7f0800eb;
        /** ID: textViewBloodOxygen */
        public static final int textViewBloodOxygen = 0x7f0801ce;
        /** ID: textViewBloodOxygenValue */
        public static final int textViewBloodOxygenValue = 0x7f0801cf;
        /** ID: textViewHealthStatus */
        public static final int textViewHealthStatus = 0x7f0801d0;
        /** ID: textViewHeartRate */
        public static final int textViewHeartRate = 0x7f0801d1;
        /** ID: textViewHeartRateValue */
        public static final int textViewHeartRateValue = 0x7f0801d2;
        /** ID: textViewTemperature */
        public static final int textViewTemperature = 0x7f0801d3;
        /** ID: textViewTemperature2 */
        public static final int textViewTemperature2 = 0x7f0801d4;
        /** ID: textViewTemperature2Value */
        public static final int textViewTemperature2Value = 0x7f0801d5;
        /** ID: textViewTemperatureValue */
        public static final int textViewTemperatureValue = 0x7f0801d6;
        /** ID: wThresholdButton */
        public static final int wThresholdButton = 0x7f0801fe;
        /** ID: wThresholdEditTextNumber */
        public static final int wThresholdEditTextNumber = 0x7f0801ff;
        /** ID: waterThreshold */
        public static final int waterThreshold = 0x7f080200;
    }
}
