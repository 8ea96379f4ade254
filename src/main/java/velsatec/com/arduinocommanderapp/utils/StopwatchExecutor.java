package velsatec.com.arduinocommanderapp.utils;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import velsatec.com.arduinocommanderapp.activities.StopwatchActivity;
import velsatec.com.arduinocommanderapp.custom.StopwatchListItem;

/**
 * <p>
 * Responsible for starting/stopping stopwatch sequence animations
 * and sends proper messages to module when necessary.
 **/
public class StopwatchExecutor {

    /**
     * Stopwatch items to be executed.
     **/
    private ArrayList<StopwatchListItem> stopwatchListItems;

    /**
     * StopwatchActivity used for getting view information and
     * retrieving/sending data to proper views.
     **/
    private StopwatchActivity stopwatchActivity;

    /**
     * Selected stopwatch.
     **/
    private StopwatchListItem selectedItem;

    /**
     * ImageView objects representing stopwatch and needle.
     **/
    private ImageView stopwatchNeedle;
    private ImageView needlePointer;

    /**
     * Timer for handling each stopwatch sequence.
     **/
    private StopwatchTimer stopwatchTimer;

    /**
     * Handles starting, looping or stopping sequence asynchronously.
     **/
    private Thread worker;

    /**
     * Animation for rotating needles.
     **/
    private ObjectAnimator needleRotationAnimator;
    private ObjectAnimator pointerRotationAnimator;

    /**
     * Start and end degrees for needle rotation.
     **/
    private float degreesStart;
    private float degreesEnd;

    /**
     * Start rotation of stopwatch needle.
     **/
    private float startRotation;

    /**
     * Duration of stopwatch sequence. Length of time needle takes to
     * finish animation.
     **/
    private long duration;

    /**
     * Displays message at current item(s).
     **/
    private TextView msgDisplay;

    /**
     * Displays remaining timer for current item.
     **/
    private TextView hDisplay;
    private TextView mDisplay;
    private TextView sDisplay;
    private TextView msDisplay;

    /**
     * Current stopwatch item counter incremented through loop.
     **/
    private int counter;

    /**
     * Checks if needles are rotating.
     **/
    private boolean rotates;

    /**
     * Flags for user requested looping.
     * Hourglass mode. Displays start message if true, else displays end message.
     * Sequence was interrupted before completion.
     **/
    private boolean looping;
    private boolean isHourglassOn;
    private boolean isStopped;

    /*******************************************************************************************************/
    /**
     * Runs the timer for the current stopwatch item and waits until it finishes.
     *
     * @param hour current stopwatch item.
     * @param minute current stopwatch item.
     * @param second current stopwatch item.
     * @param milisecond current stopwatch item.
     * @param index index of the current stopwatch item.
     *
     * @return true if the wait was interrupted. Otherwise false.
     **/
    private boolean pause(String hour, String minute, String second, String milisecond, int index) {
        // For example, "1", "2", "3" and "400" give 3,600,000 + 120,000 + 3,000 + 400 = 3,723,400
        // ms. Integer.parseInt throws on empty or non-numeric strings.
        duration = TimeUnit.HOURS.toMillis(Integer.parseInt(hour))
                    + TimeUnit.MINUTES.toMillis(Integer.parseInt(minute))
                    + TimeUnit.SECONDS.toMillis(Integer.parseInt(second))
                    + Integer.parseInt(milisecond);

        try {
            // A new timer is made for every item. Worker waits on the previous one through
            // isFinished before starting the next.
            stopwatchTimer = new StopwatchTimer(stopwatchListItems.get(index), stopwatchActivity);
            stopwatchTimer.setHourDisplay(hDisplay);
            stopwatchTimer.setMinuteDisplay(mDisplay);
            stopwatchTimer.setSecondDisplay(sDisplay);
            stopwatchTimer.setMilisecondDisplay(msDisplay);
            stopwatchTimer.start();
            // The animators are created and started on the UI thread.
            stopwatchActivity.runOnUiThread(this::moveNeedle);

            // Polls every 1 ms. An interrupt from stop() lands here and makes this method return
            // true.
            while (!stopwatchTimer.isFinished()) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            return true;
        }
        return false;
    }

    /**
     * Computes the next needle angles and starts the needle animation unless the activity is paused.
     **/
    private void moveNeedle() {
        // After resetNeedleAnimation clears rotates, a moveNeedle call already posted does
        // nothing.
        if (!rotates) {
            return;
        }

        // Each item gets an equal slice of the dial. With 4 items the needle goes 0 to 90, 90 to
        // 180, 180 to 270, then 270 to 360. The angles advance even while paused, so a later
        // animation starts at the right angle.
        if (counter == 0) {
            degreesStart = 0f;
            degreesEnd = 360f / stopwatchListItems.size();
        } else {
            degreesStart = degreesEnd;
            degreesEnd += 360f / stopwatchListItems.size();
        }

        if (stopwatchActivity.isPaused())
            return;

        startNeedleAnimation();
    }

    /**
     * Initializes starting values for animation and listeners for data
     * that invalidates image view of the needle and needle pointer.
     **/
    public void startNeedleAnimation() {
        needleRotationAnimator = AnimationUtils.rotateAroundOrigin(degreesStart, degreesEnd,
                duration, stopwatchNeedle);
        // The pointer swings within 500 ms, or within a third of the duration when the duration is
        // 1500 ms or less. For example, a 900 ms item gives 300 ms.
        pointerRotationAnimator = AnimationUtils.rotateAroundOrigin(degreesStart, degreesEnd,
                duration > 1500 ? 500 : duration / 3, needlePointer);

        needleRotationAnimator.addUpdateListener(updatedAnimation -> stopwatchNeedle.invalidate());
        pointerRotationAnimator.addUpdateListener(updatedAnimation -> needlePointer.invalidate());
    }

    /**
     * Cancels needle animations and clears animations of the ImageView objects.
     **/
    public void stopNeedleAnimation() {
        // Both animators are always created together, so one null check covers both.
        if (needleRotationAnimator != null) {
            needleRotationAnimator.cancel();
            stopwatchNeedle.clearAnimation();
            pointerRotationAnimator.cancel();
            needlePointer.clearAnimation();
        }
    }

    /**
     * Moves needles to where they should be in the duration of its animation.
     * Starts when resuming application from pause state.
     **/
    public void resumePlayTime() {
        if (needleRotationAnimator != null) {
            // Seeks to the elapsed time. For example, a duration of 10,000 ms with 4,000 ms left
            // puts the needle 6,000 ms into its animation.
            needleRotationAnimator.setCurrentPlayTime(duration - stopwatchTimer.getMillisUntilEnd());
        }
    }


    /**
     * Resets animation variables and stops animations to reset the needle to
     * the angle where the needle first started moving.
     **/
    private void resetNeedleAnimation() {
        rotates = false;
        // Zeroed so the next start begins its first slice at 0 degrees.
        degreesStart = degreesEnd = 0f;
        stopNeedleAnimation();
        // Returns both needles to the rotation captured in start().
        stopwatchNeedle.setRotation(startRotation);
        needlePointer.setRotation(startRotation);
    }

    /**
     * Stops sequence and cleans up necessary variables.
     **/
    public void stop() {
        resetNeedleAnimation();
        // Wakes the Worker out of its wait in pause, which ends the sequence.
        worker.interrupt();

        if (stopwatchTimer != null) {
            stopwatchTimer.stop();
        }
    }

    /**
     * Sends end message to module of current item being executed in sequence.
     **/
    private void sendEndMessage(int selectedListItemIndex) {
        stopwatchActivity.runOnUiThread(() -> {
            // The size check guards get() on an empty list. Callers pass the last index, so this
            // sends the last item's end message.
            if (stopwatchListItems.size() > 0)
                sendMsgToModule(stopwatchListItems.get(selectedListItemIndex).getEndMSG());
        });
    }

    /**
     * Sends start message to module of current item being executed in sequence.
     **/
    private void sendMessage(int selectedListItemIndex) {
        stopwatchActivity.runOnUiThread(() -> {
            // Items with an empty start message send nothing.
            if (stopwatchListItems.size() > 0
                    && !stopwatchListItems.get(selectedListItemIndex).getStartMSG().equals(""))
                sendMsgToModule(stopwatchListItems.get(selectedListItemIndex).getStartMSG());
        });
    }

    /**
     * Sends message to module through Bluetooth Service.
     **/
    private void sendMsgToModule(String message) {
        // The action matches the receiver registered by CommanderBluetoothService.
        Intent intent = new Intent("BT Service");
        intent.putExtra("msg", message);
        LocalBroadcastManager.getInstance(stopwatchActivity).sendBroadcast(intent);
    }

    /**
     * Initializes variables to initial position and starts executor
     * to start rotating and moving needle at the correct times.
     **/
    public void start() {
        // Captured so that reset returns the needles to this angle.
        startRotation = stopwatchNeedle.getRotation();
        rotates = true;
        // A new thread on every start.
        worker = new Thread(new Worker());
        worker.start();
    }

    /*******************************************************************************************************/
    /**
     * Runs each stopwatch item of the sequence in turn, looping if requested.
     * <p>
     * When the sequence finishes without being stopped, calls
     * {@link StopwatchActivity#runStopwatchSequence()}.
     * <p>
     * Sends start/end messages to module if the intended items have a message set. Otherwise skip.
     **/
    private class Worker implements Runnable {

        @Override
        public void run() {
            isStopped = false;
            boolean keepRunning = true;

            while (stopwatchListItems.size() > 0 && keepRunning) {
                // looping is read once per pass. Turning it off mid-pass lets the current pass
                // finish and then stops.
                keepRunning = looping;
                counter = 0;

                while (counter < stopwatchListItems.size()) {
                    int index = counter;

                    // Waits for the previous item's countdown, including the end message its
                    // onFinish sends, before the next item starts.
                    if (stopwatchTimer != null) {
                        while (!stopwatchTimer.isFinished()) {
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    selectedItem = stopwatchListItems.get(index);

                    // Hourglass mode shows the item's start message; otherwise its end message is
                    // shown.
                    if (isHourglassOn) {
                        stopwatchActivity.runOnUiThread(() -> msgDisplay.setText(selectedItem.getStartMSG()));
                    } else {
                        stopwatchActivity.runOnUiThread(() -> msgDisplay.setText(selectedItem.getEndMSG()));
                    }

                    sendMessage(index);

                    String hour = stopwatchListItems.get(index).getHour();
                    String minute = stopwatchListItems.get(index).getMinute();
                    String second = stopwatchListItems.get(index).getSecond();
                    String milisecond = stopwatchListItems.get(index).getMilisecond();

                    // true means stop() interrupted the wait. Clearing looping and keepRunning
                    // ends both loops.
                    if (pause(hour, minute, second, milisecond, index)) {
                        isStopped = true;
                        looping = false;
                        counter = 0;
                        keepRunning = false;
                        break;
                    }
                    ++counter;
                }
            }

            // Both branches send the last item's end message. Only a run that was not stopped
            // calls runStopwatchSequence.
            if (isStopped) {
                isStopped = false;
                sendEndMessage(stopwatchListItems.size() - 1);
            } else {
                sendEndMessage(stopwatchListItems.size() - 1);
                stopwatchActivity.runOnUiThread(() -> stopwatchActivity.runStopwatchSequence());
            }
        }
    }

    /*******************************************************************************************************/
    /*
    * Setters. Objects initialized from proper activity classes.
    * */
    public void setStopwatchListItems(ArrayList<StopwatchListItem> stopwatchListItems) {
        this.stopwatchListItems = stopwatchListItems;
    }

    public void setStopwatchActivity(StopwatchActivity stopwatchActivity) {
        this.stopwatchActivity = stopwatchActivity;
    }

    public void setStopwatchNeedle(ImageView stopwatchNeedle) {
        this.stopwatchNeedle = stopwatchNeedle;
    }

    public void setNeedlePointer(ImageView needlePointer) {
        this.needlePointer = needlePointer;
    }

    public void setMsgDisplay(TextView msgDisplay) {
        this.msgDisplay = msgDisplay;
    }

    public void setHourDisplay(TextView hDisplay) {
        this.hDisplay = hDisplay;
    }

    public void setMinuteDisplay(TextView mDisplay) {
        this.mDisplay = mDisplay;
    }

    public void setSecondDisplay(TextView sDisplay) {
        this.sDisplay = sDisplay;
    }

    public void setMilisecondDisplay(TextView msDisplay) {
        this.msDisplay = msDisplay;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setHourglassOn(boolean hourglass) {
        this.isHourglassOn = hourglass;
    }

    public StopwatchListItem getSelectedItem() {
        return selectedItem;
    }

    public ObjectAnimator getNeedleRotationAnimator() {
        return needleRotationAnimator;
    }

    /**
     * Checks if executor is running.
     **/
    public boolean isRunning() {
        // false before the first start().
        if (worker == null)
            return false;

        return worker.isAlive();
    }
}
