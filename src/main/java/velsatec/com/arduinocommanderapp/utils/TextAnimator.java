package velsatec.com.arduinocommanderapp.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import velsatec.com.arduinocommanderapp.MainActivity;

public class TextAnimator implements Parcelable {

    private String fadeOutText;
    private StringBuilder text;
    private volatile boolean keepAnimating;
    private Thread worker;
    private MainActivity mainActivity;
    private int dotCount;
    private TextView msgView;


    private class Worker implements Runnable {

        @Override
        public void run() {

            while(keepAnimating) {

                // A cycle keeps to the text it started with, so a setText during the cycle shows
                // from the next cycle on. The UI thread is handed copies of the text.
                StringBuilder cycleText = text;
                int messageLength = cycleText.length();
                String message = cycleText.toString();
                mainActivity.runOnUiThread(() -> {
                    // Alpha is reset every cycle because an earlier fade-out leaves the view at 0,
                    // and a fade-out still pending from an earlier stop is cancelled.
                    msgView.animate().cancel();
                    msgView.setAlpha(1f);
                    msgView.setText(message);
                });

                // Each dot is shown and then held for 500 ms. For example, a dotCount of 3 gives
                // one, two, then three dots over a 1.5 s cycle.
                for(int i = 0; i < dotCount; i++) {
                    String dotted = cycleText.append(".").toString();

                    mainActivity.runOnUiThread(() -> {
                        msgView.setText(dotted);
                    });
                    if(pause(500)) break;

                }
                // strip the dots this cycle appended, however many, before the next cycle
                cycleText.delete(messageLength, cycleText.length());
            }
            mainActivity.runOnUiThread(() -> {

                // A non-empty fadeOutText is shown, held for 2000 ms, then faded out over 1000 ms.
                // An empty one hides the view at once.
                if (!fadeOutText.equals("")) {
                    msgView.setText(fadeOutText);
                    msgView.animate().setStartDelay(2000).alpha(0f).setDuration(1000).start();
                } else msgView.setAlpha(0f);
            });

        }
    }

    public TextAnimator(TextView msgView) {

        this.msgView = msgView;
        keepAnimating = false;
        // An unstarted thread reports isAlive() false, so the first startDotAnimation call can
        // start a worker.
        worker = new Thread();
    }

    /**
     * Restores only fadeOutText, keepAnimating and dotCount, in the same order writeToParcel
     * writes them. No thread travels in a parcel, so worker starts unstarted as in the other constructor.
     * msgView, mainActivity and text stay null here, so they must be set before
     * startDotAnimation.
     */
    protected TextAnimator(Parcel in) {
        fadeOutText = in.readString();
        keepAnimating = in.readByte() != 0;
        dotCount = in.readInt();
        worker = new Thread();
    }

    public void startDotAnimation(int dotCount) {
        this.dotCount = dotCount;
        // Only one worker runs at a time. If one is already alive, even one finishing its last
        // cycle after stopDotAnimation, it goes on with the new dotCount.
        keepAnimating = true;
        if(!worker.isAlive()) {
            worker = new Thread(new Worker());
            worker.start();
        }
    }

    public static final Creator<TextAnimator> CREATOR = new Creator<TextAnimator>() {
        @Override
        public TextAnimator createFromParcel(Parcel in) {
            return new TextAnimator(in);
        }

        @Override
        public TextAnimator[] newArray(int size) {
            return new TextAnimator[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(fadeOutText);
        parcel.writeByte((byte) (keepAnimating ? 1 : 0));
        parcel.writeInt(dotCount);
    }

    /**
     * Returns true when interrupted and also clears keepAnimating, so the outer loop ends too.
     */
    private boolean pause(int ms) {
        try {
            Thread.sleep(ms);
            return false;
        } catch (InterruptedException e) {
            keepAnimating = false;
            return true;
        }
    }


    /**
     * The cycle in progress still adds all its dots before the loop sees keepAnimating is false.
     */
    public void stopDotAnimation() {
        if(worker.isAlive())
            keepAnimating = false;
    }

    public void stopDotAnimationNow() {
        if(worker.isAlive())
            worker.interrupt();
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setText(String text) {
        this.text = new StringBuilder(text);
    }

    public void setFadeOutText(String fadeOutText) {
        this.fadeOutText = fadeOutText;
    }

    public String getText() {
        return text.toString();
    }

    public String getFadeOutText() {
        return fadeOutText;
    }

    public void setMsgView(TextView msgView) {
        this.msgView = msgView;
    }

    public boolean isAnimating() {
        if(worker == null)
            return false;
        return worker.isAlive();
    }
}
