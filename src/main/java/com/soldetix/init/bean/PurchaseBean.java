/*
 * Order details supplied by the game for a purchase. toString turns them into the form-encoded
 * parameters sent when the order is placed. The setters do no checks, and string fields that are
 * never set stay null.
 */
package com.soldetix.init.bean;

import static com.soldetix.init.utils.HttpHelper.param;

/**
 * 下单数据，toString 给出下单请求的参数
 */
public class PurchaseBean {
    private String goodsName;
    private String goodsId;
    private String callback;
    private String playerId;
    private String playerName;
    /**
     * Whole units only, held as an int; param writes it in decimal, so 30 becomes "&amount=30".
     */
    private int amount;
    private String serverId;
    private String serverName;
    private String level;
    private String vipLevel;
    private String orderId;
    private String ext;

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    /** 金额，单位元 */
    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    @Override
    public String toString() {
        // Each pair is built by HttpHelper.param, which starts it with '&', writes null as empty
        // and URL-encodes the value, so the result can follow the common post data directly. For
        // example, amount 6 and a null goodsName give "&amount=6" and "&goodsName=". The orderId
        // and ext fields do not appear in this string.
        return param("goodsName", goodsName) + param("goodsId", goodsId) + param("callback", callback)
                + param("playerId", playerId) + param("playerName", playerName) + param("amount", amount)
                + param("serverId", serverId) + param("serverName", serverName) + param("level", level)
                + param("vipLevel", vipLevel);
    }
}
