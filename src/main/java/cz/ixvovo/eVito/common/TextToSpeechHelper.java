/*
 * Speaks a track statistic aloud through a TextToSpeech engine, choosing the statistic by the same
 * field values that TextFormatter uses for display. Each call speaks one value and its unit and
 * carries no state between calls.
 */
package cz.ixvovo.eVito.common;

import android.speech.tts.TextToSpeech;

import cz.ixvovo.eVito.supportStructures.Track;
import cz.ixvovo.eVito.view.FragCustomDialog;

public class TextToSpeechHelper {
    /**
     * Speaks the current value of field followed directly by its unit, with no space between them.
     * QUEUE_FLUSH drops anything still queued or being spoken, so only the latest value is heard.
     * A null tts does nothing, and a null field or track maps to undefined and speaks nothing.
     */
    public static void speakValue(TextToSpeech tts, Track track, FragCustomDialog.ViewableFields field) {
        if (tts != null) {
            if (field == null || track == null)
                field = FragCustomDialog.ViewableFields.undefined;
            // track is reached only inside the cases, and a null track has already been mapped to
            // undefined, so it is never dereferenced.
            switch (field) {
                case actualSpeed:
                    tts.speak(track.getStatistics().GetActualSpeedString() + Convert.SpeedUserUnit(), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case averageSpeed:
                    tts.speak(track.getStatistics().GetAvgSpeedString() + Convert.SpeedUserUnit(), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case maxSpeed:
                    tts.speak(track.getStatistics().GetStringMaxSpeed() + Convert.SpeedUserUnit(), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case tempo:
                    // Unlike the speed, distance and calorie cases, tempo and bpm append fixed
                    // unit strings instead of the Convert user-unit strings.
                    tts.speak(track.getStatistics().getActualTempoString() + "min/km", TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case altitude:
                    tts.speak(track.getStatistics().GetStringAltitude() + Convert.DistanceMUserUnit(), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case distance:
                    tts.speak(track.getStatistics().GetDistanceString() + Convert.DistanceKMUserUnit(), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case elevation:
                    tts.speak(track.getStatistics().GetStringElevation() + Convert.DistanceMUserUnit(), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case burnedCalories:
                    tts.speak(track.getStatistics().GetStringCalories(track.getActivity_type()) + Convert.CaloriesUserUnit(), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case bpm:
                    tts.speak(track.getStatistics().actualBpm + "tep/m", TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case laps:
                    // Laps speak a fixed string that does not depend on the track's statistics.
                    tts.speak("00.0-", TextToSpeech.QUEUE_FLUSH, null);
                    break;
                default:
                    break;
            }
        }
    }
}
