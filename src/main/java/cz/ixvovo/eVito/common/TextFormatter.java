/*
 * Builds styled text for the track screens. Labels, units and values are joined with marker tokens
 * such as "##", and setSpanBetweenTokens turns the first pair of each token into colour and size
 * spans and then removes the markers. The public formatMainText and formatSubValueText pick the
 * label, unit and statistic for a field and pass them to the private builders of the same name,
 * then set the result on the TextView. Date helpers format times and dates, and formatValue picks
 * how many decimals to show from the value's magnitude. The shared static formatters are
 * reconfigured by applying a pattern on each call.
 */
package cz.ixvovo.eVito.common;

import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import cz.ixvovo.eVito.R;
import cz.ixvovo.eVito.supportStructures.Track;
import cz.ixvovo.eVito.view.FragCustomDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TextFormatter {

    /**
     * Patterns for formatValue, one per magnitude band, so values below 1000 show three
     * significant digits.
     */
    private static final String LESS_TEN = "#0.00";
    private static final String LESS_HUNDRED = "#00.0";
    private static final String LESS_THOUSAND = "#000";
    private static final String THOUSAND = "#0000";
    private static final String TIME_FORMAT = "HH:mm:ss";
    /**
     * Shared by the three date getters, each of which applies its own pattern before formatting
     * because the last applied pattern stays on the instance; it uses the default time zone,
     * unlike formatTimeText.
     */
    private final static SimpleDateFormat format = new SimpleDateFormat();
    /**
     * Used only by formatValue; the static block below sets its decimal separator.
     */
    private static DecimalFormat numberFormat = new DecimalFormat();

    static {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // Fixes the separator to '.' whatever the device locale, so formatValue never yields a
        // comma decimal.
        dfs.setDecimalSeparator('.');
        numberFormat.setDecimalFormatSymbols(dfs);
    }

    /**
     * Lays out three lines: the label, then the unit between "##" markers in grey at 1.75 size,
     * then the value between "$$" markers at 3.2 size. It needs at least three strings, or it
     * throws ArrayIndexOutOfBoundsException. If the label or unit itself contains "##" or "$$",
     * the first pair found is styled instead.
     */
    private static CharSequence formatSubValueText(String... text) {

        CharSequence result = text[0] + "\n##" + text[1] + "##\n$$" + text[2] + "$$";

        result = setSpanBetweenTokens(result, "##", new ForegroundColorSpan(0xFF999999), new RelativeSizeSpan(1.75f));
        return setSpanBetweenTokens(result, "$$", new RelativeSizeSpan(3.2f));

    }


    /**
     * Two lines: the label, then the unit in grey at 1.8 size; it needs at least two strings.
     */
    private static CharSequence formatMainText(String... text) {
        CharSequence result = text[0] + "\n##" + text[1] + "##";

        return setSpanBetweenTokens(result, "##", new ForegroundColorSpan(0xFF999999), new RelativeSizeSpan(1.8f));
    }

    /**
     * Greys the decimal point: "12.5" becomes "12##.##5", and only the first marker pair is
     * styled, so a value without "." comes back unstyled.
     */
    private static CharSequence formatMainValue(String value) {
        CharSequence result = value.replace(".", "##.##");
        return setSpanBetweenTokens(result, "##", new ForegroundColorSpan(0xFF999999));
    }

    /**
     * Formats the time of day (UTC) as hour:minutes:seconds, 00:00:00 when no date is given.
     * <p/>
     * Separators are shown in grey, the second separator and the seconds at 0.75 size.
     *
     * @param tv   - target textview
     * @param date the date which represents hour:minute:second
     */
    public static void formatTimeText(TextView tv, Date date) {

        // A local instance set to UTC, kept apart from the shared one so its time zone and pattern
        // do not leak into the date getters.
        SimpleDateFormat format = new SimpleDateFormat();
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.applyLocalizedPattern(TIME_FORMAT);
        String temp[];
        if (date != null) {
            temp = format.format(date).split(":");
        } else {
            temp = "00:00:00".split(":");
        }

        // With the parts 01, 05 and 09 this builds "01##:##05$$:$$%%09%%"; each token below styles
        // only its own pair, and 01:05:09 remains once the markers are removed.
        CharSequence result = temp[0] + "##:##" + temp[1] + "$$:$$%%" + temp[2] + "%%";

        result = setSpanBetweenTokens(result, "##", new ForegroundColorSpan(0xFF999999));
        result = setSpanBetweenTokens(result, "$$", new ForegroundColorSpan(0xFF999999), new RelativeSizeSpan(0.75f));
        result = setSpanBetweenTokens(result, "%%", new ForegroundColorSpan(0xFF999999), new RelativeSizeSpan(0.75f));

        tv.setText(result);

    }

    /**
     * Formats Date object to a string as DD.MM.YYYY
     *
     * @param date the date to format
     */
    public static String getFormatTime(Date date) {
        format.applyLocalizedPattern("dd.MM.yyyy");
        return format.format(date);
    }
    /**
     * Formats Date object to a string as HH:MM DD.MM.YYYY
     *
     * @param date the date to format
     */
    public static String getFormatTimeExtended(Date date){
        format.applyLocalizedPattern("HH:mm dd.MM.yyyy");
        return format.format(date);
    }
    /**
     * Formats Date object to a string as HH:MM:SS DD.MM.YYYY
     *
     * @param date the date to format
     */
    public static String getFormatTimeExtendedSeconds(Date date){
        format.applyLocalizedPattern("HH:mm:ss dd.MM.yyyy");
        return format.format(date);
    }

    /**
     * Applies every given style to the text between the first two occurrences of token, then
     * removes both occurrences; text without such a pair is returned as it was given.
     */
    public static CharSequence setSpanBetweenTokens(CharSequence text, String token,
                                                    CharacterStyle... cs) {

        // Start and end refer to the points where the span will apply
        int tokenLen = token.length();
        // When the token is missing or appears only once, end is -1 and the text is returned
        // unchanged. The start test alone cannot catch this, since -1 plus tokenLen is not
        // negative.
        int start = text.toString().indexOf(token) + tokenLen;
        int end = text.toString().indexOf(token, start);

        if (start > -1 && end > -1) {
            // Copy the spannable string to a mutable spannable string
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);

            for (CharacterStyle c : cs) {
                // For "12##.##5" start is 4 and end is 5, so each span covers just the ".".
                ssb.setSpan(c, start, end, 0);
            }

            // Delete the tokens before and after the span
            ssb.delete(end, end + tokenLen);
            // The closing token is deleted first, so start - tokenLen still points at the opening
            // token; deleting in the other order would shift end by tokenLen. The builder moves
            // spans along with the text, so "12##.##5" ends as "12.5" with the "." styled.
            ssb.delete(start - tokenLen, start);

            text = ssb;
        }

        return text;
    }


    /**
     * When isValue is true, shows the field's current statistic with a grey decimal point;
     * otherwise shows its label and unit on two lines. A null tv or field, or a null track when a
     * value is requested, maps to undefined and leaves tv unchanged; label mode never touches
     * track.
     */
    public static void formatMainText(TextView tv, boolean isValue, Track track, FragCustomDialog.ViewableFields field) {
        if (field == null || tv == null) field = FragCustomDialog.ViewableFields.undefined;
        if (track == null && isValue) field = FragCustomDialog.ViewableFields.undefined;

        switch (field) {
            case actualSpeed:
                if (isValue)
                    tv.setText(formatMainValue(track.getStatistics().GetActualSpeedString()));
                else
                    tv.setText(formatMainText(tv.getContext().getString(R.string.speedTitle), Convert.SpeedUserUnit()));
                break;
            case averageSpeed:
                if (isValue)
                    tv.setText(formatMainValue(track.getStatistics().GetAvgSpeedString()));
                else
                    tv.setText(formatMainText(tv.getContext().getString(R.string.avgSpeedTitle), Convert.SpeedUserUnit()));
                break;
            case maxSpeed:
                if (isValue)
                    tv.setText(formatMainValue(track.getStatistics().GetStringMaxSpeed()));
                else
                    tv.setText(formatMainText(tv.getContext().getString(R.string.maxSpeedTitle), Convert.SpeedUserUnit()));
                break;
            case tempo:
                if (isValue)
                    tv.setText(formatMainValue(track.getStatistics().getActualTempoString()));
                else
                    tv.setText(formatMainText(tv.getContext().getString(R.string.tempTitle), Convert.PaceUserUnit()));
                break;
            case altitude:
                if (isValue)
                    tv.setText(formatMainValue(track.getStatistics().GetStringAltitude()));
                else
                    tv.setText(formatMainText(tv.getContext().getString(R.string.altitudeTitle), Convert.DistanceMUserUnit()));
                break;
            case distance:
                if (isValue)
                    tv.setText(formatMainValue(track.getStatistics().GetDistanceString()));
                else
                    tv.setText(formatMainText(tv.getContext().getString(R.string.distanceTitle), Convert.DistanceKMUserUnit()));
                break;
            case elevation:
                if (isValue)
                    tv.setText(formatMainValue(track.getStatistics().GetStringElevation()));
                else
                    tv.setText(formatMainText(tv.getContext().getString(R.string.elevationTitle), Convert.DistanceMUserUnit()));
                break;
            case burnedCalories:
                if (isValue)
                    tv.setText(formatMainValue(track.getStatistics().GetStringCalories(track.getActivity_type())));
                else
                    tv.setText(formatMainText(tv.getContext().getString(R.string.energyTitle), Convert.CaloriesUserUnit()));
                break;
            // The bpm and lap counts become text by concatenation with "", so they carry no
            // decimal point to grey.
            case bpm:
                if (isValue)
                    tv.setText(formatMainValue(track.getStatistics().actualBpm + ""));
                else
                    tv.setText(formatMainText(tv.getContext().getString(R.string.bpmTitle), tv.getContext().getString(R.string.unitBeatPerMinute)));
                break;
            // Laps have no unit, so "-" fills the unit line.
            case laps:
                if (isValue)
                    tv.setText(formatMainValue(track.getStatistics().getLapCount() + ""));
                else
                    tv.setText(formatMainText(tv.getContext().getString(R.string.lapTitle), "-"));
                break;
            // undefined, and any field without a case, leaves the view as it was.
            default:
                break;
        }
    }

    /**
     * Shows label, unit and value in one view. Any null argument leaves tv unchanged.
     */
    public static void formatSubValueText(TextView tv, Track track, FragCustomDialog.ViewableFields field) {
        if (field == null || tv == null || track == null) field = FragCustomDialog.ViewableFields.undefined;

        // Each case passes the label, then the unit, then the value, in the order the private
        // builder lays them out.
        switch (field) {
            case actualSpeed:
                tv.setText(formatSubValueText(tv.getContext().getString(R.string.speedTitle), Convert.SpeedUserUnit(), track.getStatistics().GetActualSpeedString()));
                break;
            case averageSpeed:
                tv.setText(formatSubValueText(tv.getContext().getString(R.string.avgSpeedTitle), Convert.SpeedUserUnit(), track.getStatistics().GetAvgSpeedString()));
                break;
            case maxSpeed:
                tv.setText(formatSubValueText(tv.getContext().getString(R.string.maxSpeedTitle), Convert.SpeedUserUnit(), track.getStatistics().GetStringMaxSpeed()));
                break;
            case tempo:
                tv.setText(formatSubValueText(tv.getContext().getString(R.string.tempTitle), Convert.PaceUserUnit(), track.getStatistics().getActualTempoString()));
                break;
            case altitude:
                tv.setText(formatSubValueText(tv.getContext().getString(R.string.altitudeTitle), Convert.DistanceMUserUnit(), track.getStatistics().GetStringAltitude()));
                break;
            case distance:
                tv.setText(formatSubValueText(tv.getContext().getString(R.string.distanceTitle), Convert.DistanceKMUserUnit(), track.getStatistics().GetDistanceString()));
                break;
            case elevation:
                tv.setText(formatSubValueText(tv.getContext().getString(R.string.elevationTitle), Convert.DistanceMUserUnit(), track.getStatistics().GetStringElevation()));
                break;
            case burnedCalories:
                tv.setText(formatSubValueText(tv.getContext().getString(R.string.energyTitle), Convert.CaloriesUserUnit(), track.getStatistics().GetStringCalories(track.getActivity_type())));
                break;
            case bpm:
                tv.setText(formatSubValueText(tv.getContext().getString(R.string.bpmTitle), tv.getContext().getString(R.string.unitBeatPerMinute), track.getStatistics().actualBpm + ""));
                break;
            case laps:
                tv.setText(formatSubValueText(tv.getContext().getString(R.string.lapTitle), "-", track.getStatistics().getLapCount() + ""));
                break;
            default:
                break;
        }
    }

    /**
     * Picks the band from the unrounded value: 3.14159 gives "3.14", 42.37 gives "42.4" and 512.6
     * gives "513". Because the band is chosen before rounding, 9.999 prints "10.00". Negative
     * values always fall into the first band.
     */
    public static String formatValue(double value) {
        if (value < 10.0) {
            numberFormat.applyPattern(LESS_TEN);
        } else if (value < 100.0) {
            numberFormat.applyPattern(LESS_HUNDRED);
        } else if (value < 1000.0) {
            numberFormat.applyPattern(LESS_THOUSAND);
        } else {
            numberFormat.applyPattern(THOUSAND);
        }
        return numberFormat.format(value);
    }
}
