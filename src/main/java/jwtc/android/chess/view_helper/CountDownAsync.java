/*
 * Restarting the countdown with start() cancels the previous task with interruption. A cancelled
 * AsyncTask skips onPostExecute, so only the most recent countdown can change the status. The
 * status changes only if it is still PLAYING when the ten seconds end.
 */
package jwtc.android.chess.view_helper;

import android.os.AsyncTask;

/**
 * Waits ten seconds in the background, then moves match status PLAYING to TIME_OUT.
 */
public class CountDownAsync extends AsyncTask<Void, Void, Void> {

    public static void start(){
        if(mInstance == null){
            mInstance = new CountDownAsync();
        }else{
            mInstance.cancel(true);
            mInstance =  new CountDownAsync();
        }
        // The pool executor lets the countdown run alongside other AsyncTasks instead of queuing
        // behind them.
        mInstance.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static CountDownAsync mInstance;

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Thread.sleep(10 * 1000L);
        } catch (InterruptedException e) {
            // The interrupt comes from start() cancelling this task; its onPostExecute is then
            // skipped.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if(AppProp.getIntProp("match_status") == MatchHelper.MATCH_STATUS.PLAYING){
            AppProp.saveIntProp("match_status", MatchHelper.MATCH_STATUS.TIME_OUT);
        }
    }
}
