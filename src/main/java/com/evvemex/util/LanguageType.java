package com.evvemex.util;

/**
 * 语言类型
 */
public enum LanguageType {
    //非洲南部、英联邦成员国
    af(0),
    //阿拉伯
    ar(1),
    //保加利亚
    bg(2),
    //捷克
    cs(3),
    //德国
    de(4),
    //希腊
    el(5),
    //英语
    en(6),
    //西班牙
    es(7),
    //法国
    fr(8),
    //匈牙利
    hu(9),
    //意大利
    it(10),
    //希伯来
    iw(11),
    //荷兰
    nl(12),
    //波兰
    pl(13),
    //葡萄牙
    pt(14),
    //罗马尼亚
    ro(15),
    //俄罗斯
    ru(16),
    //瑞典
    sv(17),
    //土耳其
    tr(18),
    //中国
    zh_CN(19);

    private int _value;
    LanguageType(int value){_value=value;}
    public  int getValue(){return _value;}

    //按值查找类型,未找到时返回中文
    public static LanguageType indexOf(byte value){
        // Codes run 0–19 and so fit in a byte. The search is linear, and any other value,
        // negatives included, gives zh_CN.
        for (LanguageType item:LanguageType.values()) {
            if(item.getValue()==value) {
                return item;
            }
        }
        return LanguageType.zh_CN;
    }
}
