/*
 * Parses strings to float or int, treating null and "" as 0, while other non-numeric text makes
 * the parse throw NumberFormatException.
 */
package com.cn.vellarex.ebook.utils;

public class NumberUtil {

    /**
     * 将字符串转换成数字
     */
    public static float string2float(String str) {
        if (str == null || str.equals("")) {
            return 0;
        }
        return Float.parseFloat(str);
    }

	/**
	 *  将字符串转换成int类型
	 */
	public static int string2int(String str){
		if(str == null || str.equals("")){
			return 0 ;
		}
		return Integer.parseInt(str);
	}
}
