/*
 * Role data the game reports, such as level, power and play time. toString turns every field into
 * form-encoded parameters for the report request. Only type has a getter; every other field is
 * write-only and leaves the object through toString.
 */
package com.soldetix.init.bean;

import static com.soldetix.init.utils.HttpHelper.param;

/**
 * 角色数据上报，toString 给出上报请求的参数
 */
public class ReportingLogBean {
    private int type;
    private String playerId;
    private String playerName;
    private int playerTime;
    private String serverId;
    private String serverName;
    private String level;
    private String vipLevel;
    private int power;
    private int firstAmount;
    private int totalAmount;
    private int onlineSecond;
    private int roleOnlieTime;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public void setPlayerTime(int playerTime) {
        this.playerTime = playerTime;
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

    public void setPower(int power) {
        this.power = power;
    }

    public void setFirstAmount(int firstAmount) {
        this.firstAmount = firstAmount;
    }

    public void setTotalAmount(int totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setOnlineSecond(int onlineSecond) {
        this.onlineSecond = onlineSecond;
    }

    public void setRoleOnlieTime(int roleOnlieTime) {
        this.roleOnlieTime = roleOnlieTime;
    }

    @Override
    public String toString() {
        // All thirteen fields are written in declaration order through HttpHelper.param, each pair
        // led by '&'. Int fields that were never set appear as 0 and unset strings appear empty,
        // so an untouched bean still yields every name, starting "&type=0&playerId=".
        return param("type", type) + param("playerId", playerId) + param("playerName", playerName)
                + param("playerTime", playerTime) + param("serverId", serverId) + param("serverName", serverName)
                + param("level", level) + param("vipLevel", vipLevel) + param("power", power)
                + param("firstAmount", firstAmount) + param("totalAmount", totalAmount)
                + param("onlineSecond", onlineSecond) + param("roleOnlieTime", roleOnlieTime);
    }
}
