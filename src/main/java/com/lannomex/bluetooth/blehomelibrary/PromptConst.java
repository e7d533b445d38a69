/*
 * Integer codes for card-registration prompts: a card-search category of 100 and prompt states
 * numbered 101 through 104.
 */
package com.lannomex.bluetooth.blehomelibrary;

/**
 * 常数
 */

public class PromptConst {
	//提示状态
	public  static  final int PROMPT_TYPE_CARD = 100;    //查找智能卡
	public  static  final int PROMPT_CARD_PUTCARD = 101;       //请放置卡片
	public  static  final int PROMPT_CARD_ADDSUCCESS = 102;       //添加成功
	public  static  final int PROMPT_CARD_REGISTERED = 103;       //该卡已经注册
	public  static  final int PROMPT_CARD_REGISTERFILE = 104;    //该卡不能注册文件
	
}
