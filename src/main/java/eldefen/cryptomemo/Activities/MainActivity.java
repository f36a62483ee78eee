/*
 * Runs a 20-round memory game on a 16-tile grid and, when the game ends, sends the result to a
 * server. Rounds are driven by runnables posted to Handlers on the UI thread: startRound picks the
 * tiles, flashTask lights them one by one, blinkTask blinks them and unlocks input, timerTask
 * counts down and either posts nextRoundTask or ends the game. Taps go through onTileTapped, which
 * either scores a tile or counts a mistake and runs hintTask to show the tiles that were missed.
 * The score is tracked in several static mirrored counters plus an encrypted string, and
 * checkAndSubmitScore requires all of them to agree before SubmitScoreTask sends encrypted values
 * and updates UserSession with the reply.
 */
package eldefen.cryptomemo.Activities;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eldefen.cryptomemo.Alarms.OnAlarmReceive;
import eldefen.cryptomemo.R;

import network.ApiClient;
import network.AppConfig;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.safedk.android.utils.Logger;

import data.Preferences;
import data.UserSession;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import m.f_2;

import org.json.JSONObject;

import utils.AppUtils;

public class MainActivity extends AppCompatActivity {
    /**
     * While true, timerTask keeps rescheduling itself without draining the bar or ending the
     * round. Being static, it is shared by every instance in the process.
     */
    private static boolean paused = false;

    /**
     * The seven static fields below mirror one score. totalScore starts at 1, so the real score is
     * totalScore - 1. remainingCredit falls by each award, targetScore rises from gameTarget,
     * targetPenalty falls from gamePenalty, and bonusTotal rises by twice the award. Example:
     * after awards of 2 and 1, totalScore is 4, remainingCredit is -3 and bonusTotal is 6.
     */
    private static int totalScore = 0;
    private static int remainingCredit = 0;
    private static int targetScore = 0;
    private static int targetPenalty = 0;
    private static int bonusTotal = 0;
    /**
     * Holds the score as text of the form "<n>P", for example "3P". The "P" is stripped before
     * every parse.
     */
    private static String pointsLabelText;
    /**
     * Holds the score as a string encrypted through Preferences with the encryptionKey resource.
     * It is decrypted, incremented and re-encrypted on each award.
     */
    private static String encryptedScore;
    /**
     * Filled in onPreExecute from WifiManager, or from AppUtils when the reported address contains
     * the fixed fallback value.
     */
    private static String macAddress;

    /**
     * On this round a timeout with tiles still unfound adds no mistake (see timerTask).
     */
    private int finalRound = 20;
    /**
     * Assigned only in onPostExecute, from the memo_limit resource.
     */
    private int maxAttempts;

    public Context context;
    public Activity activity;

    /**
     * Created in onCreate only when UserSession.adTypes contains "reward" or "inter". Otherwise it
     * stays null, which onDestroy checks for.
     */
    n.b adView;
    TextView creditsText;
    AlarmManager alarmManager;

    ProgressBar timerBar;
    TextView roundLabel;
    TextView scoreLabel;
    TextView levelLabel;

    RelativeLayout tile1; RelativeLayout tile2; RelativeLayout tile3; RelativeLayout tile4;
    RelativeLayout tile5; RelativeLayout tile6; RelativeLayout tile7; RelativeLayout tile8;
    RelativeLayout tile9; RelativeLayout tile10; RelativeLayout tile11; RelativeLayout tile12;
    RelativeLayout tile13; RelativeLayout tile14; RelativeLayout tile15; RelativeLayout tile16;

    RelativeLayout resultPanel;

    ImageView backButton;

    ImageView strike1; ImageView strike2; ImageView strike3; ImageView strike4;

    TextView gameTitle;
    RelativeLayout scorePanel;
    TextView earnedText;

    /**
     * Replaced by a fresh ApiClient in SubmitScoreTask.onPreExecute, so values set on an earlier
     * submission are not carried over.
     */
    ApiClient apiClient = new ApiClient();
    private FirebaseAuth auth;

    /**
     * Counts mistakes in the game, not per round. Reaching 4 ends the game and fills all four
     * strike images.
     */
    int mistakes = 0;
    /**
     * Percent of the round's time left, drawn on timerBar. It is reset to 100 at each round
     * change.
     */
    int progressPercent = 100;
    /**
     * Milliseconds left in the current round. It drops by tickDelay on each counting tick.
     */
    int timeRemaining = 0;
    /**
     * Milliseconds between timerTask ticks. It is also the amount subtracted from timeRemaining
     * per tick.
     */
    int tickDelay = 20;
    /**
     * Per-round time budget in ms, indexed by roundNumber - 1. Its length of 20 is also the number
     * of rounds played.
     */
    int[] roundDurations = {4000, 3500, 3000, 2500, 2000, 1900, 1900, 1800, 1700, 1700, 1700, 1700, 1600, 1600, 1500, 1200, 1300, 1200, 1200, 1200};
    /**
     * Number of tiles flashed in each round, indexed like roundDurations. Every entry is between 4
     * and 10, so the tiles always fit on the 16-tile board and flashTask never divides by zero.
     */
    int[] tilesPerRound = {4, 4, 5, 5, 5, 5, 6, 6, 5, 6, 6, 6, 6, 5, 7, 7, 7, 8, 9, 10};
    /**
     * 1-based round counter. It is used to index the two tables above and the points table in
     * getRoundPoints.
     */
    int roundNumber = 1;
    /**
     * Gates every tile click listener. It is true only after blinkTask finishes and until the next
     * wrong tap or round change.
     */
    boolean inputEnabled = false;

    /**
     * Set in checkAndSubmitScore to the game score plus the memo_score resource, then read by
     * SubmitScoreTask.
     */
    private int earnedPoints = 0;
    /**
     * Set in checkAndSubmitScore to the game score plus the memo_bonus resource, then sent as the
     * bonus field.
     */
    private int submittedBonus = 0;
    /**
     * Set from memo_section before submitting, and cleared after a zero-wait response.
     */
    private String section = "";
    /**
     * Keeps SubmitScoreTask from being executed twice by this activity.
     */
    private boolean submitStarted = false;
    /**
     * Once true, flashTask, blinkTask, hintTask and startRound do nothing, and nextRoundTask stops
     * advancing roundNumber.
     */
    private boolean gameOver = false;

    Handler roundHandler = new Handler();
    /**
     * Moves to the next round. It advances the counter, reloads the time budget and full bar,
     * builds and flashes the new tile set, and restarts the timer chain.
     */
    Runnable nextRoundTask = new Runnable() {
        @Override
        public void run() {
            if (!gameOver) {
                roundNumber = roundNumber + 1;
            }
            // Callers post this only while roundNumber < roundDurations.length, so after the
            // increment the index stays within 0..19.
            timeRemaining = roundDurations[roundNumber - 1];
            roundLabel.setText("World: " + roundNumber);
            progressPercent = 100;
            timerBar.setProgress(100);
            startRound();
            // Removing the timer before posting it keeps a single timerTask chain alive, even if
            // one was still pending from the previous round.
            timerHandler.removeCallbacks(timerTask);
            timerHandler.postDelayed(timerTask, 1);
        }
    };

    Handler timerHandler = new Handler();
    private boolean sequencePlaying = true;
    /**
     * Ticks every tickDelay ms. It drains the bar, decides when a round is over and whether the
     * game continues. Example for round 2 (3500 ms): the first tick shows 3500*100/3500 = 100 and
     * leaves 3480. The next shows 3480*100/3500 = 99. About 175 ticks empty the bar.
     */
    Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            boolean keepTiming = false;

            if (!paused) {
                // No countdown runs in round 1, or while tiles are flashing, blinking or showing
                // hints. In those phases the round can end only by finding every tile or by a
                // fourth mistake.
                if (roundNumber != 1 && !sequencePlaying) {
                    progressPercent = (timeRemaining * 100) / roundDurations[roundNumber - 1];
                    timerBar.setProgress(progressPercent);
                    timeRemaining = timeRemaining - tickDelay;
                }
                // the round ends on timeout, on the fourth mistake or once every tile was found
                if (progressPercent <= 0 || timeRemaining <= 0 || mistakes >= 4 || sequenceTiles.size() == correctTaps) {
                    // A timeout with tiles still unfound costs a mistake, except on finalRound. If
                    // the round ended because every tile was found, correctTaps equals the size
                    // and no mistake is added.
                    if ((progressPercent <= 0 || timeRemaining <= 0) && correctTaps < sequenceTiles.size() && roundNumber != finalRound) {
                        addMistake();
                    }
                    progressPercent = 100;
                    timerBar.setProgress(progressPercent);
                    // The game continues after a 200 ms pause while rounds remain and fewer than 4
                    // mistakes were made. Otherwise the result panel is shown, the credit
                    // animation starts and the score check runs.
                    if (roundNumber < roundDurations.length && mistakes < 4) {
                        roundHandler.removeCallbacks(nextRoundTask);
                        roundHandler.postDelayed(nextRoundTask, 200);
                    } else {
                        gameOver = true;
                        resultPanel.setVisibility(RelativeLayout.VISIBLE);
                        creditHandler.removeCallbacks(creditTask);
                        creditHandler.postDelayed(creditTask, 1);
                        checkAndSubmitScore();
                    }
                } else {
                    keepTiming = true;
                }
            } else {
                keepTiming = true;
            }
            // The chain stops here once a round has ended. nextRoundTask restarts it for the
            // following round.
            if (keepTiming) {
                timerHandler.removeCallbacks(timerTask);
                timerHandler.postDelayed(timerTask, tickDelay);
            } else {
                timerHandler.removeCallbacks(timerTask);
            }
        }
    };

    Handler creditHandler = new Handler();
    /**
     * Steps the credit counter on screen toward UserSession's points. The step size depends on the
     * gap: more than 500 adds 100, more than 40 adds 20, more than 10 adds 3, more than 6 adds 2,
     * otherwise 1. Example: shown 1600, target 1650: gap 50 gives 1620, then gap 30 gives 1623. It
     * polls every 100 ms while below the target and every 500 ms otherwise, until onDestroy
     * removes it.
     */
    Runnable creditTask = new Runnable() {
        @Override
        public void run() {
            // The text must hold a plain integer, otherwise parseInt throws. In the shown code
            // creditsText is only ever set to integers.
            int currentCredit = Integer.parseInt(creditsText.getText().toString());
            int targetCredit = UserSession.getInstance().getPoints();
            boolean animating = false;
            // When the display shows zero or less, it jumps straight to the target instead of
            // counting up from there.
            if (currentCredit <= 0) {
                creditsText.setText(targetCredit + "");
            }
            if (currentCredit < targetCredit) {
                animating = true;
            }
            if (currentCredit < targetCredit) {
                int diff = targetCredit - currentCredit;
                if (diff > 500) {
                    creditsText.setText((currentCredit + 100) + "");
                } else if (diff > 40) {
                    creditsText.setText((currentCredit + 20) + "");
                } else if (diff > 10) {
                    creditsText.setText((currentCredit + 3) + "");
                } else if (diff > 6) {
                    creditsText.setText((currentCredit + 2) + "");
                } else {
                    creditsText.setText((currentCredit + 1) + "");
                }
                if (currentCredit > targetCredit) {
                    creditsText.setText(targetCredit + "");
                }
            }
            if (animating) {
                creditHandler.removeCallbacks(creditTask);
                creditHandler.postDelayed(creditTask, 100);
            } else {
                creditHandler.removeCallbacks(creditTask);
                creditHandler.postDelayed(creditTask, 500);
            }
        }
    };

    /**
     * Number of distinct correct tiles tapped this round. When it equals sequenceTiles.size(),
     * timerTask ends the round.
     */
    int correctTaps = 0;
    /**
     * Correct tiles already tapped this round. It is used to ignore repeat taps and to work out
     * the tiles still unfound.
     */
    List<Integer> tappedTiles = new ArrayList<>();

    /**
     * Tiles of the sequence not yet tapped, computed on a wrong tap for hintTask to blink.
     */
    List<Integer> remainingTiles = new ArrayList<>();

    /**
     * Position in sequenceTiles of the next tile flashTask will light.
     */
    int flashIndex = 0;
    /**
     * Distinct tile numbers from 1 to 16 for the current round, kept sorted in ascending order.
     */
    List<Integer> sequenceTiles = new ArrayList<>();
    Handler flashHandler = new Handler();
    /**
     * Lights the round's tiles one at a time in ascending order, spaced 1000/size ms apart (4
     * tiles give 250 ms, 10 tiles give 100 ms), without switching earlier ones off. After the last
     * tile it starts blinkTask.
     */
    Runnable flashTask = new Runnable() {
        @Override
        public void run() {
            if (!gameOver) {
                int delay = 1000 / sequenceTiles.size();
                if (flashIndex < sequenceTiles.size()) {
                    lightTile(sequenceTiles.get(flashIndex));
                    flashHandler.removeCallbacks(flashTask);
                    flashHandler.postDelayed(flashTask, delay);
                    flashIndex = flashIndex + 1;
                } else {
                    flashHandler.removeCallbacks(flashTask);
                    flashPass = 0;
                    blinkHandler.removeCallbacks(blinkTask);
                    // The pause before blinking grows with the tile count: 4 tiles give
                    // (4/100.0)*3000 + 420 = 540 ms, and 10 tiles give 300 + 420 = 720 ms.
                    int blinkDelay = (int) ((sequenceTiles.size() / 100.0) * 3000) + 420;
                    blinkHandler.postDelayed(blinkTask, blinkDelay);
                }
            }
        }
    };

    int flashPass = 0;
    int maxFlashPasses = 6;
    Handler blinkHandler = new Handler();
    /**
     * Runs six passes 200 ms apart over the whole sequence: even passes light the tiles and odd
     * passes clear them. The last pass clears, so the tiles end neutral. It then unlocks input and
     * lets timerTask start counting.
     */
    Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            if (!gameOver) {
                if (flashPass < maxFlashPasses) {
                    for (int tileIndex : sequenceTiles) {
                        if (flashPass % 2 == 0) {
                            lightTile(tileIndex);
                        } else {
                            setTileNeutral(tileIndex);
                        }
                    }
                    flashPass = flashPass + 1;
                    blinkHandler.removeCallbacks(blinkTask);
                    blinkHandler.postDelayed(blinkTask, 200);
                } else {
                    for (int tileIndex : sequenceTiles) {
                        setTileNeutral(tileIndex);
                    }
                    blinkHandler.removeCallbacks(blinkTask);
                    inputEnabled = true;
                    // Clearing this flag is what starts the countdown in timerTask for rounds
                    // after the first.
                    sequencePlaying = false;
                }
            }
        }
    };

    /**
     * Pass counter for hintTask. onTileTapped resets it to 0 before each hint sequence.
     */
    int hintPass = 0;
    Handler hintHandler = new Handler();
    /**
     * After a wrong tap, blinks the still-unfound tiles for six passes 200 ms apart, alternating
     * the missed look and neutral. It then clears the sequence tiles and moves to the next round
     * after 1 ms, or ends the game under the same rule timerTask uses.
     */
    Runnable hintTask = new Runnable() {
        @Override
        public void run() {
            if (!gameOver) {
                if (hintPass < maxFlashPasses) {
                    for (int tileIndex : remainingTiles) {
                        if (hintPass % 2 == 0) {
                            markTileMissed(tileIndex);
                        } else {
                            setTileNeutral(tileIndex);
                        }
                    }
                    hintPass = hintPass + 1;
                    hintHandler.removeCallbacks(hintTask);
                    hintHandler.postDelayed(hintTask, 200);
                } else {
                    // Only sequence tiles are cleared here. The wrongly tapped tile keeps its
                    // wrong background until resetAllTiles runs in the next startRound.
                    for (int tileIndex : sequenceTiles) {
                        setTileNeutral(tileIndex);
                    }
                    hintHandler.removeCallbacks(hintTask);
                    if (roundNumber < roundDurations.length && mistakes < 4) {
                        roundHandler.removeCallbacks(nextRoundTask);
                        roundHandler.postDelayed(nextRoundTask, 1);
                    } else {
                        gameOver = true;
                        resultPanel.setVisibility(RelativeLayout.VISIBLE);
                        creditHandler.removeCallbacks(creditTask);
                        creditHandler.postDelayed(creditTask, 1);
                        checkAndSubmitScore();
                    }
                }
            }
        }
    };

    /**
     * Returns a new list of the source elements that do not appear in toRemove; the source is left
     * unchanged. removeAll drops every equal element. Example: [2, 5, 9] minus [5] gives [2, 9].
     */
    private static List<Integer> subtractTiles(List<Integer> source, List<Integer> toRemove) {
        List<Integer> difference = new ArrayList<>(source.size());
        difference.addAll(source);
        difference.removeAll(toRemove);
        return difference;
    }

    /**
     * flashText shows the points of each correct tap. fadeIn chains into fadeOut through the
     * listeners set in onCreate, while textSizeAnimator grows the text.
     */
    TextView flashText;
    Animation fadeIn, fadeOut;
    ValueAnimator textSizeAnimator;

    /**
     * Schedules a broadcast to OnAlarmReceive, the given number of seconds from now. The request
     * code is always 0 and FLAG_UPDATE_CURRENT is set, so every call reuses one PendingIntent, and
     * AlarmManager replaces an earlier alarm for it. Example: a 15-minute wait arrives as 900
     * seconds, giving a trigger at now + 900,000 ms.
     */
    private void scheduleAlarm(int seconds) {
        Intent intent = new Intent(context, OnAlarmReceive.class);
        long triggerMillis = System.currentTimeMillis() + seconds * 1000;
        try {
            PendingIntent alarmPendingIntent;
            // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
            // there.
            if (Build.VERSION.SDK_INT >= 31) {
                alarmPendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                alarmPendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // From API 23, setExactAndAllowWhileIdle lets the alarm fire in idle mode. Older
            // versions try setExact and, if that throws, fall back to the inexact set.
            if (Build.VERSION.SDK_INT >= 23) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, alarmPendingIntent);
            } else {
                try {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerMillis, alarmPendingIntent);
                } catch (Exception exactAlarmError) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerMillis, alarmPendingIntent);
                    Log.e("ALARMLOG", "Erro Noti 2: " + exactAlarmError);
                }
            }
        } catch (Exception e) {
            Log.e("ALARMLOG", "Erro Noti: " + e);
        }
    }

    /**
     * Adds one mistake and marks strike images cumulatively, so each case re-marks the earlier
     * ones too. Counts beyond 4 change no image.
     */
    public void addMistake() {
        mistakes = mistakes + 1;
        switch (mistakes) {
            case 1:
                strike1.setImageResource(R.drawable.x);
                break;
            case 2:
                strike1.setImageResource(R.drawable.x);
                strike2.setImageResource(R.drawable.x);
                break;
            case 3:
                strike1.setImageResource(R.drawable.x);
                strike2.setImageResource(R.drawable.x);
                strike3.setImageResource(R.drawable.x);
                break;
            case 4:
                strike1.setImageResource(R.drawable.x);
                strike2.setImageResource(R.drawable.x);
                strike3.setImageResource(R.drawable.x);
                strike4.setImageResource(R.drawable.x);
                break;
            default:
                break;
        }
    }

    /**
     * Gives the tile the wrong background. Numbers outside 1..16 match no case and are ignored, as
     * in the other tile painters below.
     */
    public void markTileWrong(int tileNum) {
        switch (tileNum) {
            case 1: tile1.setBackgroundResource(R.drawable.wrong); break;
            case 2: tile2.setBackgroundResource(R.drawable.wrong); break;
            case 3: tile3.setBackgroundResource(R.drawable.wrong); break;
            case 4: tile4.setBackgroundResource(R.drawable.wrong); break;
            case 5: tile5.setBackgroundResource(R.drawable.wrong); break;
            case 6: tile6.setBackgroundResource(R.drawable.wrong); break;
            case 7: tile7.setBackgroundResource(R.drawable.wrong); break;
            case 8: tile8.setBackgroundResource(R.drawable.wrong); break;
            case 9: tile9.setBackgroundResource(R.drawable.wrong); break;
            case 10: tile10.setBackgroundResource(R.drawable.wrong); break;
            case 11: tile11.setBackgroundResource(R.drawable.wrong); break;
            case 12: tile12.setBackgroundResource(R.drawable.wrong); break;
            case 13: tile13.setBackgroundResource(R.drawable.wrong); break;
            case 14: tile14.setBackgroundResource(R.drawable.wrong); break;
            case 15: tile15.setBackgroundResource(R.drawable.wrong); break;
            case 16: tile16.setBackgroundResource(R.drawable.wrong); break;
        }
    }

    /**
     * Handles a tap. A first tap on a sequence tile scores, and a repeat tap on a found tile is
     * ignored. Any other tile counts a mistake, locks input, blinks the unfound tiles and, through
     * hintTask, ends the round.
     */
    public void onTileTapped(int tileNum) {
        boolean isCorrectTile = false;
        boolean isDuplicate = false;
        for (int idx : sequenceTiles) {
            if (idx == tileNum) {
                isCorrectTile = true;
            }
        }
        if (isCorrectTile) {
            for (int idx : tappedTiles) {
                if (idx == tileNum) {
                    isDuplicate = true;
                }
            }
            if (!isDuplicate) {
                tappedTiles.add(tileNum);
            }
        }
        // This branch scores. Every mirrored counter moves by the same award. Example in round 3
        // (2 points) from a fresh game: totalScore 1→3, remainingCredit 0→-2, bonusTotal 0→4,
        // pointsLabelText "0P"→"2P", and scoreLabel shows 2.
        if (isCorrectTile && !isDuplicate) {
            markTileFound(tileNum);
            int points = getRoundPoints();
            flashText.setText("" + points);
            flashText.startAnimation(fadeIn);
            textSizeAnimator.start();
            try {
                // If a step inside this try throws, the steps after it are skipped without notice.
                // Counters already changed then disagree with the rest, and checkAndSubmitScore
                // later reports ERR 108.
                int currentScore = Integer.parseInt(Preferences.decrypt(context, encryptedScore, R.string.encryptionKey));
                currentScore = currentScore + points;
                encryptedScore = Preferences.encrypt(context, "" + currentScore, R.string.encryptionKey);
                totalScore = totalScore + points;
                remainingCredit = remainingCredit - points;
                targetScore = targetScore + points;
                targetPenalty = targetPenalty - points;
                bonusTotal = bonusTotal + (points * 2);
                int pointsVal = Integer.parseInt(pointsLabelText.replace("P", ""));
                pointsVal = pointsVal + points;
                pointsLabelText = pointsVal + "P";
                flashText.setText("" + points);
            } catch (Exception e) {}
            // Subtracting 1 removes the starting offset of totalScore, so the label shows the real
            // score.
            scoreLabel.setText("" + (totalScore - 1));
            correctTaps = correctTaps + 1;
        } else if (!isCorrectTile || !isDuplicate) {
            // Setting sequencePlaying freezes the countdown while the hint plays. Clearing
            // inputEnabled blocks further taps.
            sequencePlaying = true;
            inputEnabled = false;
            addMistake();
            hintPass = 0;
            remainingTiles = subtractTiles(sequenceTiles, tappedTiles);
            hintHandler.removeCallbacks(hintTask);
            hintHandler.postDelayed(hintTask, 200);
            markTileWrong(tileNum);
        }
    }

    /**
     * Runs once per activity, guarded by resultProcessed. It starts the submission only when every
     * mirror matches the real score. Example for a score of 7: totalScore 8, remainingCredit -7,
     * targetScore gameTarget+7, targetPenalty gamePenalty-7, bonusTotal 14, label "7P", and the
     * decrypted string "7".
     */
    public void checkAndSubmitScore() {
        if (!resultProcessed) {
            resultProcessed = true;
            resetAllTiles();
            int currentPoints = Integer.parseInt(pointsLabelText.replace("P", ""));
            try {
                // the score is kept in several mirrored forms; all of them must agree before it is submitted
                if ((totalScore - 1) == (remainingCredit * -1)
                        && (totalScore - 1) == (targetScore - Integer.parseInt(context.getString(R.string.gameTarget)))
                        && (totalScore - 1) == ((targetPenalty - Integer.parseInt(context.getString(R.string.gamePenalty))) * -1)) {
                    if ((totalScore - 1) == (bonusTotal / 2)
                            && (totalScore - 1) == currentPoints
                            && (totalScore - 1) == Integer.parseInt(Preferences.decrypt(context, encryptedScore, R.string.encryptionKey))) {
                        // Both submitted values are the real score plus a base taken from string
                        // resources; SubmitScoreTask subtracts memo_score again to send the raw
                        // score.
                        earnedPoints = (totalScore - 1) + Integer.parseInt(context.getString(R.string.memo_score));
                        submittedBonus = (totalScore - 1) + Integer.parseInt(context.getString(R.string.memo_bonus));
                        // A memo_limit value that is not an integer throws here, and the catch
                        // shows an error toast instead of submitting.
                        Integer.parseInt(context.getString(R.string.memo_limit));
                        section = context.getString(R.string.memo_section);
                        if (!submitStarted) {
                            submitStarted = true;
                            new SubmitScoreTask().execute();
                        }
                        // Returning here skips the ERR 108 message below, which is shown only when
                        // a mirror disagrees.
                        return;
                    }
                }
                AppUtils.showMessage(activity, context, "ERR 108");
            } catch (Exception e) {
                AppUtils.showToast(context, "ERROR: " + e);
            }
        }
    }

    /**
     * Resets per-round state and tile backgrounds, then picks tilesPerRound[roundNumber - 1]
     * distinct tiles. A tile number that was already drawn is simply drawn again. At most 10 of 16
     * tiles are taken, so a free tile always exists. Sorting means the flash order is ascending by
     * tile number rather than the order drawn.
     */
    public void startRound() {
        if (!gameOver) {
            inputEnabled = false;
            correctTaps = 0;
            tappedTiles = new ArrayList<>();
            remainingTiles = new ArrayList<>();
            sequencePlaying = true;
            resetAllTiles();
            int numTiles = tilesPerRound[roundNumber - 1];
            sequenceTiles = new ArrayList<>();
            for (int i = 0; i < numTiles; ++i) {
                boolean unique = false;
                int tile = 0;
                Random rnd = new Random();
                while (!unique) {
                    tile = rnd.nextInt(16) + 1;
                    boolean alreadyUsed = false;
                    for (int used : sequenceTiles) {
                        if (tile == used) {
                            alreadyUsed = true;
                        }
                    }
                    if (!alreadyUsed) {
                        unique = true;
                    }
                }
                sequenceTiles.add(tile);
            }
            Collections.sort(sequenceTiles);
            flashIndex = 0;
            flashHandler.removeCallbacks(flashTask);
            // Flashing starts after 1 ms. Input stays locked until blinkTask finishes.
            flashHandler.postDelayed(flashTask, 1);
        }
    }

    /**
     * Gives the tile the found background. markTileMissed later checks for this background so that
     * found tiles are left alone.
     */
    public void markTileFound(int tileNum) {
        switch (tileNum) {
            case 1: tile1.setBackgroundResource(R.drawable.sel); break;
            case 2: tile2.setBackgroundResource(R.drawable.sel); break;
            case 3: tile3.setBackgroundResource(R.drawable.sel); break;
            case 4: tile4.setBackgroundResource(R.drawable.sel); break;
            case 5: tile5.setBackgroundResource(R.drawable.sel); break;
            case 6: tile6.setBackgroundResource(R.drawable.sel); break;
            case 7: tile7.setBackgroundResource(R.drawable.sel); break;
            case 8: tile8.setBackgroundResource(R.drawable.sel); break;
            case 9: tile9.setBackgroundResource(R.drawable.sel); break;
            case 10: tile10.setBackgroundResource(R.drawable.sel); break;
            case 11: tile11.setBackgroundResource(R.drawable.sel); break;
            case 12: tile12.setBackgroundResource(R.drawable.sel); break;
            case 13: tile13.setBackgroundResource(R.drawable.sel); break;
            case 14: tile14.setBackgroundResource(R.drawable.sel); break;
            case 15: tile15.setBackgroundResource(R.drawable.sel); break;
            case 16: tile16.setBackgroundResource(R.drawable.sel); break;
        }
    }

    /**
     * Returns the points per correct tile for the current round: 1 in rounds 1–2, 2 in rounds 3–19
     * and 3 in round 20. An index outside the table falls back to 2 through the catch.
     */
    public int getRoundPoints() {
        int[] scores = {1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3};
        int points = 2;
        try {
            points = scores[roundNumber - 1];
        } catch (Exception e) {}
        return points;
    }

    /**
     * Resets one tile to the neutral background. It is used by the blink and hint passes to switch
     * tiles off.
     */
    public void setTileNeutral(int tileNum) {
        switch (tileNum) {
            case 1: tile1.setBackgroundResource(R.drawable.neutral); break;
            case 2: tile2.setBackgroundResource(R.drawable.neutral); break;
            case 3: tile3.setBackgroundResource(R.drawable.neutral); break;
            case 4: tile4.setBackgroundResource(R.drawable.neutral); break;
            case 5: tile5.setBackgroundResource(R.drawable.neutral); break;
            case 6: tile6.setBackgroundResource(R.drawable.neutral); break;
            case 7: tile7.setBackgroundResource(R.drawable.neutral); break;
            case 8: tile8.setBackgroundResource(R.drawable.neutral); break;
            case 9: tile9.setBackgroundResource(R.drawable.neutral); break;
            case 10: tile10.setBackgroundResource(R.drawable.neutral); break;
            case 11: tile11.setBackgroundResource(R.drawable.neutral); break;
            case 12: tile12.setBackgroundResource(R.drawable.neutral); break;
            case 13: tile13.setBackgroundResource(R.drawable.neutral); break;
            case 14: tile14.setBackgroundResource(R.drawable.neutral); break;
            case 15: tile15.setBackgroundResource(R.drawable.neutral); break;
            case 16: tile16.setBackgroundResource(R.drawable.neutral); break;
        }
    }

    /**
     * Gives one tile the highlight background used while the sequence is shown.
     */
    public void lightTile(int tileNum) {
        switch (tileNum) {
            case 1: tile1.setBackgroundResource(R.drawable.orange); break;
            case 2: tile2.setBackgroundResource(R.drawable.orange); break;
            case 3: tile3.setBackgroundResource(R.drawable.orange); break;
            case 4: tile4.setBackgroundResource(R.drawable.orange); break;
            case 5: tile5.setBackgroundResource(R.drawable.orange); break;
            case 6: tile6.setBackgroundResource(R.drawable.orange); break;
            case 7: tile7.setBackgroundResource(R.drawable.orange); break;
            case 8: tile8.setBackgroundResource(R.drawable.orange); break;
            case 9: tile9.setBackgroundResource(R.drawable.orange); break;
            case 10: tile10.setBackgroundResource(R.drawable.orange); break;
            case 11: tile11.setBackgroundResource(R.drawable.orange); break;
            case 12: tile12.setBackgroundResource(R.drawable.orange); break;
            case 13: tile13.setBackgroundResource(R.drawable.orange); break;
            case 14: tile14.setBackgroundResource(R.drawable.orange); break;
            case 15: tile15.setBackgroundResource(R.drawable.orange); break;
            case 16: tile16.setBackgroundResource(R.drawable.orange); break;
        }
    }

    /**
     * Gives one tile the missed background unless it currently shows the found background. The
     * check compares the current background's ConstantState with that of the sel drawable.
     */
    public void markTileMissed(int tileNum) {
        switch (tileNum) {
            case 1: if (tile1.getBackground().getConstantState() != getResources().getDrawable(R.drawable.sel).getConstantState()) { tile1.setBackgroundResource(R.drawable.missed); } break;
            case 2: if (tile2.getBackground().getConstantState() != getResources().getDrawable(R.drawable.sel).getConstantState()) { tile2.setBackgroundResource(R.drawable.missed); } break;
            case 3: if (tile3.getBackground().getConstantState() != getResources().getDrawable(R.drawable.sel).getConstantState()) { tile3.setBackgroundResource(R.drawable.missed); } break;
            case 4: if (tile4.getBackground().getConstantState() != getResources().getDrawable(R.drawable.sel).getConstantState()) { tile4.setBackgroundResource(R.drawable.missed); } break;
            case 5: if (tile5.getBackground().getConstantState() != getResources().getDrawable(R.drawable.sel).getConstantState()) { tile5.setBackgroundResource(R.drawable.missed); } break;
            case 6: if (tile6.getBackground().getConstantState() != getResources().getDrawable(R.drawable.sel).getConstantState()) { tile6.setBackgroundResource(R.drawable.missed); } break;
            case 7: if (tile7.getBackground().getConstantState() != getResources().getDrawable(R.drawable.sel).getConstantState()) { tile7.setBackgroundResource(R.drawable.missed); } break;
            case 8: if (tile8.getBackground().getConstantState() != getResources().getDrawable(R.drawable.sel).getConstantState()) { tile8.setBackgroundResource(R.drawable.missed); } break;
            case 9: if (tile9.getBackground().getConstantState() != getResources().getDrawable(R.drawable.sel).getConstantState()) { tile9.setBackgroundResource(R.drawable.missed); } break;
            case 10: if (tile10.getBackground().getConstantState() != getResources().getDrawable(R.drawable.sel).getConstantState()) { tile10.setBackgroundResource(R.drawable.missed); } break;
            case 11: if (tile11.getBackground().getConstantState() != getResources().getDrawable(R.drawable.sel).getConstantState()) { tile11.setBackgroundResource(R.drawable.missed); } break;
            case 12: if (tile12.getBackground().getConstantState() != getResources().getDrawable(R.drawable.sel).getConstantState()) { tile12.setBackgroundResource(R.drawable.missed); } break;
            case 13: if (tile13.getBackground().getConstantState() != getResources().getDrawable(R.drawable.sel).getConstantState()) { tile13.setBackgroundResource(R.drawable.missed); } break;
            case 14: if (tile14.getBackground().getConstantState() != getResources().getDrawable(R.drawable.sel).getConstantState()) { tile14.setBackgroundResource(R.drawable.missed); } break;
            case 15: if (tile15.getBackground().getConstantState() != getResources().getDrawable(R.drawable.sel).getConstantState()) { tile15.setBackgroundResource(R.drawable.missed); } break;
            case 16: if (tile16.getBackground().getConstantState() != getResources().getDrawable(R.drawable.sel).getConstantState()) { tile16.setBackgroundResource(R.drawable.missed); } break;
        }
    }

    /**
     * Sets all 16 tiles back to neutral. It is called at the start of each round and when the
     * result is checked.
     */
    public void resetAllTiles() {
        tile1.setBackgroundResource(R.drawable.neutral);
        tile2.setBackgroundResource(R.drawable.neutral);
        tile3.setBackgroundResource(R.drawable.neutral);
        tile4.setBackgroundResource(R.drawable.neutral);
        tile5.setBackgroundResource(R.drawable.neutral);
        tile6.setBackgroundResource(R.drawable.neutral);
        tile7.setBackgroundResource(R.drawable.neutral);
        tile8.setBackgroundResource(R.drawable.neutral);
        tile9.setBackgroundResource(R.drawable.neutral);
        tile10.setBackgroundResource(R.drawable.neutral);
        tile11.setBackgroundResource(R.drawable.neutral);
        tile12.setBackgroundResource(R.drawable.neutral);
        tile13.setBackgroundResource(R.drawable.neutral);
        tile14.setBackgroundResource(R.drawable.neutral);
        tile15.setBackgroundResource(R.drawable.neutral);
        tile16.setBackgroundResource(R.drawable.neutral);
    }

    /**
     * Sets up a portrait, screen-on game screen, binds views, wires tap listeners and animations,
     * sets every score mirror to a score of zero, and starts round 1 with its timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_match);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUtils.initActivity(this);
        context = this;
        activity = this;
        resultPanel = (RelativeLayout) findViewById(R.id.resultPanel);
        // The ad banner is added at the bottom centre, and only for these two ad types. onDestroy
        // repeats the same test before calling k() on adView.
        if (UserSession.adTypes.contains("reward") || UserSession.adTypes.contains("inter")) {
            adView = new n.b(this, VideoActivity.casManager);
            adView.setAutoloadEnabled(true);
            adView.setRefreshInterval(30);
            f_2 adSize = f_2.b(context);
            adView.setSize(adSize);
            FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            adParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            adView.setLayoutParams(adParams);
            addContentView(adView, adParams);
        }
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        auth = FirebaseAuth.getInstance();
        creditsText = (TextView) findViewById(R.id.creditsText);
        // This starting value is what creditTask later counts up from.
        creditsText.setText("" + UserSession.getInstance().getPoints());
        timerBar = (ProgressBar) findViewById(R.id.timerBar);
        roundLabel = (TextView) findViewById(R.id.roundLabel);
        scoreLabel = (TextView) findViewById(R.id.scoreLabel);
        tile1 = (RelativeLayout) findViewById(R.id.tile1); tile2 = (RelativeLayout) findViewById(R.id.tile2);
        tile3 = (RelativeLayout) findViewById(R.id.tile3); tile4 = (RelativeLayout) findViewById(R.id.tile4);
        tile5 = (RelativeLayout) findViewById(R.id.tile5); tile6 = (RelativeLayout) findViewById(R.id.tile6);
        tile7 = (RelativeLayout) findViewById(R.id.tile7); tile8 = (RelativeLayout) findViewById(R.id.tile8);
        tile9 = (RelativeLayout) findViewById(R.id.tile9); tile10 = (RelativeLayout) findViewById(R.id.tile10);
        tile11 = (RelativeLayout) findViewById(R.id.tile11); tile12 = (RelativeLayout) findViewById(R.id.tile12);
        tile13 = (RelativeLayout) findViewById(R.id.tile13); tile14 = (RelativeLayout) findViewById(R.id.tile14);
        tile15 = (RelativeLayout) findViewById(R.id.tile15); tile16 = (RelativeLayout) findViewById(R.id.tile16);
        strike1 = (ImageView) findViewById(R.id.strike1); strike2 = (ImageView) findViewById(R.id.strike2);
        strike3 = (ImageView) findViewById(R.id.strike3); strike4 = (ImageView) findViewById(R.id.strike4);
        scorePanel = (RelativeLayout) findViewById(R.id.scorePanel);
        earnedText = (TextView) findViewById(R.id.earnedText);
        gameTitle = (TextView) findViewById(R.id.gameTitle);
        backButton = (ImageView) findViewById(R.id.backButton);

        // The back button finishes the activity. onBackPressed does nothing, so this button is the
        // on-screen way out.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each of the 16 listeners below passes its tile number to onTileTapped only while
        // inputEnabled is true. Taps during flashing, blinking, hints or round changes are
        // dropped.
        tile1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    onTileTapped(1);
                }
            }
        });
        tile2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    onTileTapped(2);
                }
            }
        });
        tile3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    onTileTapped(3);
                }
            }
        });
        tile4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    onTileTapped(4);
                }
            }
        });
        tile5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    onTileTapped(5);
                }
            }
        });
        tile6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    onTileTapped(6);
                }
            }
        });
        tile7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    onTileTapped(7);
                }
            }
        });
        tile8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    onTileTapped(8);
                }
            }
        });
        tile9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    onTileTapped(9);
                }
            }
        });
        tile10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    onTileTapped(10);
                }
            }
        });
        tile11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    onTileTapped(11);
                }
            }
        });
        tile12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    onTileTapped(12);
                }
            }
        });
        tile13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    onTileTapped(13);
                }
            }
        });
        tile14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    onTileTapped(14);
                }
            }
        });
        tile15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    onTileTapped(15);
                }
            }
        });
        tile16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputEnabled) {
                    onTileTapped(16);
                }
            }
        });

        flashText = (TextView) findViewById(R.id.flashText);
        flashText.setVisibility(TextView.GONE);
        flashText.setText("");

        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(300);
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(300);
        // fadeIn makes the text visible and, when it ends, starts fadeOut. fadeOut then hides and
        // clears the text, so each award shows for about 600 ms.
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { flashText.setVisibility(TextView.VISIBLE); }
            @Override public void onAnimationEnd(Animation animation) { flashText.startAnimation(fadeOut); }
            @Override public void onAnimationRepeat(Animation animation) {}
        });
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) { flashText.setVisibility(TextView.GONE); flashText.setText(""); }
            @Override public void onAnimationRepeat(Animation animation) {}
        });
        // Animates flashText's textSize property to 50 over 300 ms, through the view's textSize
        // setter.
        textSizeAnimator = ObjectAnimator.ofFloat(flashText, "textSize", 50.0f);
        textSizeAnimator.setDuration(300);

        roundNumber = 1;
        roundLabel.setText("World: " + roundNumber);
        timeRemaining = roundDurations[roundNumber - 1];
        try {
            // Every mirror starts at the state for a score of zero: totalScore 1 because of the -1
            // offset, the targets at their resource bases and the encrypted string at "0". If this
            // throws, the catch shows the error and repeats the same setup once.
            encryptedScore = Preferences.encrypt(context, "0", R.string.encryptionKey);
            totalScore = 1;
            remainingCredit = 0;
            targetScore = Integer.parseInt(context.getString(R.string.gameTarget));
            targetPenalty = Integer.parseInt(context.getString(R.string.gamePenalty));
            bonusTotal = 0;
            pointsLabelText = "0P";
        } catch (Exception e) {
            AppUtils.showToast(context, "" + e);
            try {
                encryptedScore = Preferences.encrypt(context, "0", R.string.encryptionKey);
                totalScore = 1;
                remainingCredit = 0;
                targetScore = Integer.parseInt(context.getString(R.string.gameTarget));
                targetPenalty = Integer.parseInt(context.getString(R.string.gamePenalty));
                bonusTotal = 0;
                pointsLabelText = "0P";
            } catch (Exception ignored) {}
        }
        levelLabel = (TextView) findViewById(R.id.levelLabel);
        try {
            // Splits the game id into two parts. Example: 305 gives series 3 and game 5, shown as
            // "G: 3-5". A missing or non-numeric id leaves the label empty.
            int gameId = Integer.parseInt(UserSession.getInstance().getGameId());
            int series = gameId / 100;
            int game = gameId - (series * 100);
            levelLabel.setText("G: " + series + "-" + game);
        } catch (Exception e) {
            levelLabel.setText("");
        }
        // Round 1 starts flashing right away. The timer chain begins one tickDelay later.
        startRound();
        timerHandler.removeCallbacks(timerTask);
        timerHandler.postDelayed(timerTask, tickDelay);
    }

    /**
     * Makes checkAndSubmitScore run its body once, even when both timerTask and hintTask reach the
     * end of the game.
     */
    public boolean resultProcessed = false;

    /**
     * Sends the result. onPreExecute runs on the UI thread and loads a fresh ApiClient with user
     * details and an encrypted score, or sends the user to LogoActivity when there is no email.
     * doInBackground fetches a token, encrypts it with earnedPoints and calls the submit URL.
     * onPostExecute updates the screen and UserSession from the result string.
     */
    public class SubmitScoreTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            try {
                String token = new ApiClient().requestString(AppConfig.getKeyUrl(), context);
                // The plaintext is the trimmed token, "#" and earnedPoints. It is padded with
                // AppUtils.padText before encryption.
                String result = token.trim() + "#" + earnedPoints;
                String key = context.getString(R.string.secretKey);
                String algorithm = context.getString(R.string.namealg);
                String transformation = context.getString(R.string.transfor);
                // The key, algorithm name and cipher transformation all come from string
                // resources. The key bytes use the platform default charset.
                SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), algorithm);
                Cipher cipher = Cipher.getInstance(transformation);
                // A fresh random IV of the cipher's block size is used on each call. Its hex form
                // is put in front of the ciphertext's hex, so with a 16-byte block the first 32
                // hex characters are the IV.
                byte[] iv = new byte[cipher.getBlockSize()];
                SecureRandom random = new SecureRandom();
                random.nextBytes(iv);
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
                byte[] encrypted = cipher.doFinal(AppUtils.padText(result).getBytes());
                byte[] ivBytes = ivSpec.getIV();
                String combined = AppUtils.toHex(ivBytes) + AppUtils.toHex(encrypted);
                apiClient.setEncryptedKey(combined);
            } catch (Exception e) { return "ERR: " + e; }
            try {
                JSONObject response = apiClient.requestJson(AppConfig.getSubmitUrl(), context);
                // JSONObject.getString throws when "Err" is absent. The empty catch therefore
                // means there was no error, and the code goes on to read the success fields.
                try {
                    return "MSJ: " + response.getString("Err");
                } catch (Exception e) {
                }
                // A balance of 0 leaves the session's points unchanged. Any other value replaces
                // them.
                int balance = Integer.parseInt(response.getString("allPoints"));
                if (balance != 0) {
                    UserSession.getInstance().setPoints(balance);
                }
                // The wait time is stored in the session. onPostExecute reads it back to choose
                // between the result screen and scheduling an alarm.
                int waitMinutes = Integer.parseInt(response.getString("wait"));
                UserSession.getInstance().setWaitMinutes(waitMinutes);
                return "OK";
            } catch (Exception e) {
                return "ERR: " + e;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // With no wait, results prefixed "MSJ:" or "ERR:" are shown as messages, and "OK"
            // (trimmed, any case) shows the completion panel. Example for a score of 7: the panel
            // says 7 points were earned, session points grow by 7, and game id 305 becomes 306.
            if (UserSession.getInstance().getWaitMinutes() == 0) {
                if (response.contains("MSJ:")) {
                    AppUtils.showMessage(activity, context, response);
                } else if (response.contains("ERR:")) {
                    AppUtils.showMessage(activity, context, response);
                } else if (response.trim().toUpperCase().equals("OK")) {
                    int gameId = Integer.parseInt(UserSession.getInstance().getGameId());
                    int series = gameId / 100;
                    int game = gameId - (series * 100);
                    gameTitle.setText("Game " + series + "-" + game + " Completed");
                    int bonusPoints = earnedPoints - Integer.parseInt(context.getString(R.string.memo_score));
                    earnedText.setText("You have earned\n" + bonusPoints + "\nPoints");
                    int currentCredits = UserSession.getInstance().getPoints();
                    currentCredits = currentCredits + bonusPoints;
                    UserSession.getInstance().setPoints(currentCredits);
                    scorePanel.setVisibility(RelativeLayout.VISIBLE);
                    int nextGame = Integer.parseInt(UserSession.getInstance().getGameId());
                    nextGame = nextGame + 1;
                    UserSession.getInstance().setGameId("" + nextGame);
                } else {
                    AppUtils.showMessage(activity, context, response);
                }
                section = "";
            } else {
                int waitMinutes = UserSession.getInstance().getWaitMinutes();
                AppUtils.showToast(context, UserSession.waitMessage + waitMinutes + " Minutes");
                int waitSeconds = waitMinutes * 60;
                scheduleAlarm(waitSeconds);
            }
            // Whatever the outcome, the amounts go back to their resource bases and the result
            // panel is hidden.
            earnedPoints = Integer.parseInt(context.getString(R.string.memo_score));
            submittedBonus = Integer.parseInt(context.getString(R.string.memo_bonus));
            maxAttempts = Integer.parseInt(context.getString(R.string.memo_limit));
            resultPanel.setVisibility(RelativeLayout.GONE);
        }

        /**
         * Runs on the UI thread before doInBackground. With no Firebase user or no email, it
         * finishes, starts LogoActivity in a cleared task and cancels the task, so onPostExecute
         * is not called.
         */
        @Override
        protected void onPreExecute() {
            apiClient = new ApiClient();
            apiClient.setUserId("" + UserSession.getInstance().getUserId());
            FirebaseUser firebaseUser = auth.getCurrentUser();
            String userEmail = "";
            if (firebaseUser != null) {
                try {
                    userEmail = firebaseUser.getEmail();
                } catch (Exception e) {
                    userEmail = "";
                }
            }
            if (userEmail == null || userEmail.equals("")) {
                Intent logoIntent = new Intent(MainActivity.this, LogoActivity.class);
                logoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                logoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                finish();
                logAndStartActivity(MainActivity.this, logoIntent);
                cancel(true);
                return;
            }
            apiClient.setEmail(userEmail);
            // Earned and score are both earnedPoints minus memo_score, which is the raw game
            // score.
            int earned = earnedPoints - Integer.parseInt(context.getString(R.string.memo_score));
            apiClient.setEarned("" + earned);
            apiClient.setScore("" + (earnedPoints - Integer.parseInt(context.getString(R.string.memo_score))));
            apiClient.setBonus("" + submittedBonus);
            // Encrypts the decrypted score string with the same key, cipher and IV-prefix layout
            // as doInBackground. Any failure leaves the score token unset.
            try {
                String key = context.getString(R.string.secretKey);
                String algorithm = context.getString(R.string.namealg);
                String transformation = context.getString(R.string.transfor);
                SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), algorithm);
                Cipher cipher = Cipher.getInstance(transformation);
                byte[] iv = new byte[cipher.getBlockSize()];
                SecureRandom random = new SecureRandom();
                random.nextBytes(iv);
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
                String decryptedScore = Preferences.decrypt(context, encryptedScore, R.string.encryptionKey);
                byte[] encrypted = cipher.doFinal(AppUtils.padText(decryptedScore).getBytes());
                byte[] ivBytes = ivSpec.getIV();
                String combined = AppUtils.toHex(ivBytes) + AppUtils.toHex(encrypted);
                apiClient.setScoreToken(combined);
            } catch (Exception e) {}
            // The pending count and value are copied into the request and then zeroed in the
            // session. This happens before the request is sent, whatever its outcome.
            apiClient.setPendingCount("" + UserSession.getInstance().getPendingCount());
            apiClient.setPendingValue("" + UserSession.getInstance().getPendingValue());
            apiClient.setSection(section);
            UserSession.getInstance().setPendingCount(0);
            UserSession.getInstance().setPendingValue(0);
            // Any exception while reading Wi-Fi info skips setting the MAC address on the client.
            try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                macAddress = wifiInfo.getMacAddress();
                if (macAddress.contains("02:00:00:00:00:00")) {
                    macAddress = AppUtils.getMacAddress();
                }
                apiClient.setMacAddress(macAddress);
            } catch (Exception e) {}
        }
    }

    /**
     * Removes all six posted runnables so that none of them touch views after the activity is
     * destroyed. It then calls k() on adView when one was created, ignoring any exception.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        roundHandler.removeCallbacks(nextRoundTask);
        timerHandler.removeCallbacks(timerTask);
        creditHandler.removeCallbacks(creditTask);
        flashHandler.removeCallbacks(flashTask);
        blinkHandler.removeCallbacks(blinkTask);
        hintHandler.removeCallbacks(hintTask);
        try {
            if (UserSession.adTypes.contains("reward") || UserSession.adTypes.contains("inter")) {
                if (adView != null) {
                    adView.k();
                }
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns the user to LogoActivity when the session is missing, the user id is 0, the token is
     * empty, or the stored token differs from UserSession.currentToken(). Any exception during the
     * check is ignored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (UserSession.getInstance() == null || UserSession.getInstance().getUserId() == 0 || UserSession.getInstance().getToken().equals("") || !UserSession.currentToken().equals(UserSession.getInstance().getToken())) {
                Intent logoIntent = new Intent(this, LogoActivity.class);
                logoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                logoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                finish();
                logAndStartActivity(MainActivity.this, logoIntent);
            }
        } catch (Exception e) {}
    }

    /**
     * The empty body swallows the system back action. The game is left through backButton, or
     * through the redirects to LogoActivity.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Logs the call through the imported Logger, then starts the activity. A null intent returns
     * without starting anything. Being static, it can be called with MainActivity.this from inside
     * SubmitScoreTask.
     */
    public static void logAndStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
