/*
 * Reasons for failure, each holding a message string that getMessage returns. Enum constants are
 * process-wide singletons, so setMessage changes the text seen by every user of that constant.
 */
package com.xm.javalib;

public enum FailedState {
    BLUETOOTH_IS_DISABLED("蓝牙没有开启"),
    START_DISCOVERY_FAILED("扫描蓝牙失败"),
    CAN_NOT_FIND_DEVICE("扫描失败"),
    BLUETOOTH_CONNECT_TIMEOUT("链接超时"),
    BLUETOOTH_IS_DISCONNECTED("设备未链接"),
    BLUETOOTH_WRITE_DATA_FAILED("写入数据失败"),
    BLUETOOTH_SEND_DATA_FAILED("发送数据失败"),
    CONFIG_FAILED("配置失败"),
    CONFIG_FAILED1("连接路由器失败"),
    CONFIG_FAILED2("密码错误"),
    CONFIG_FAILED3("找不到指定的路由器"),
    RECEIVE_MESSAGE_ERR("收广播失败"),
    IS_RUNNING("正在配置")
    ;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    String message;

    FailedState(String message) {
        this.message = message;
    }
}
