/*
 * Keeps a player's coin counters and serialises them to JSON. applyDelta moves coin and
 * invest_coin together and recomputes the two derived differences, while invest and
 * total_play_count change only through the constructor.
 */
package net.dalrivik.portal.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CoinStatus{

    public CoinStatus(int diff_coin, int coin, int invest_coin, int diff_peace, int total_play_count, int invest){
        this.diff_coin = diff_coin;
        this.coin = coin;
        this.invest_coin = invest_coin;
        this.diff_peace = diff_peace;
        this.total_play_count = total_play_count;
        this.invest = invest;
    }
    /**
     * Adding delta to both coin and invest_coin leaves their difference unchanged: coin 50,
     * invest_coin 30 and delta 10 give 60, 40 and diff_coin 20, and diff_peace is then rebuilt
     * from that difference and rate.
     */
    public void applyDelta(int delta, int rate) {
        coin += delta;
        invest_coin += delta;
        diff_coin = coin - invest_coin;
        diff_peace = PlayPoint.multiplyByFactor(diff_coin, rate);
    }
    public int getCoin(){
        return coin;
    }
    public int getDiffCoin(){
        return diff_coin;
    }
    public int getDiffPeace(){
        return diff_peace;
    }
    public int getInvestCoin(){
        return invest_coin;
    }
    public int getTotalPlayCount(){
        return total_play_count;
    }
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        // A JSONException stops the puts early and is swallowed, so the returned object may lack
        // the later keys.
        try {
            json.put("diff_coin", diff_coin);
            json.put("coin", coin);
            json.put("invest_coin", invest_coin);
            json.put("diff_peace", diff_peace);
            json.put("total_play_count", this.total_play_count);
            json.put("invest", invest);
        } catch (JSONException e) {

        }
        return json;
    }

    private int diff_coin;
    private int coin;
    private int invest_coin;
    private int diff_peace;
    private int total_play_count;
    private int invest;
}
