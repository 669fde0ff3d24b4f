package com.evvemex.ble;

/**
 * 接口:用于继承 BaseProtocol ,自定义通讯规则类或方法
 */
public interface ICustomWrapper {
    /**
     * Implementations supply the BaseProtocol subclass that carries a custom protocol.
     */
    BaseProtocol createInstance();//创建 BaseProtocol 子类的实例
}
