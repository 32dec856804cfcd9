package com.drarovo.ice;

import cn.jpush.android.service.JCommonService;

/**
 * 推送消息的服务
 */
public class PushService extends JCommonService {

}
