package cz.ixvovo.eVito.common;

import android.speech.tts.TextToSpeech;

import cz.ixvovo.eVito.supportStructures.Track;
import cz.ixvovo.eVito.view.FragCustomDialog;

public class TextToSpeechHelper {
    /**
     * Speaks the current value of field followed directly by its unit, with no space between them.
     * QUEUE_FLUSH drops anything still queued or being spoken, so only the latest value is heard.
     * A null mTTS does nothing, and a null field or track maps to undefined and speaks nothing.
     */
    public static void speakValue(TextToSpeech mTTS, Track mTrack, FragCustomDialog.ViewableFields field) {
        if (mTTS != null) {
            if (field == null || mTrack == null)
                field = FragCustomDialog.ViewableFields.undefined;
            switch (field) {
                case actualSpeed:
                    mTTS.speak(mTrack.getStatistics().GetActualSpeedString() + Convert.SpeedUserUnit(), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case averageSpeed:
                    mTTS.speak(mTrack.getStatistics().GetAvgSpeedString() + Convert.SpeedUserUnit(), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case maxSpeed:
                    mTTS.speak(mTrack.getStatistics().GetStringMaxSpeed() + Convert.SpeedUserUnit(), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case tempo:
                    // The tempo and bpm units are fixed literals here, while TextFormatter reads
                    // these units from string resources.
                    mTTS.speak(mTrack.getStatistics().getActualTempoString() + "min/km", TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case altitude:
                    mTTS.speak(mTrack.getStatistics().GetStringAltitude() + Convert.DistanceMUserUnit(), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case distance:
                    mTTS.speak(mTrack.getStatistics().GetDistanceString() + Convert.DistanceKMUserUnit(), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case elevation:
                    mTTS.speak(mTrack.getStatistics().GetStringElevation() + Convert.DistanceMUserUnit(), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case burnedCalories:
                    mTTS.speak(mTrack.getStatistics().GetStringCalories(mTrack.getActivity_type()) + Convert.CaloriesUserUnit(), TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case bpm:
                    mTTS.speak(mTrack.getStatistics().actualBpm + "tep/m", TextToSpeech.QUEUE_FLUSH, null);
                    break;
                case laps:
                    mTTS.speak("00.0-", TextToSpeech.QUEUE_FLUSH, null);
                    break;
                default:
                    break;
            }
        }
    }
}
