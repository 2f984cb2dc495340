package com.peldelia.esb.httpcomponent.client.nio;

import com.peldelia.esb.httpcomponent.client.IESBHttpMessage;

/**
 * 业务检查器接口 
 */
public interface IHttpResponseChecker {
	/**
	 * 检查应答消息的业务结果
	 *
	 * @param resp 应答消息
	 * @return 检查结果
	 */
	public boolean businessResultCheck(IESBHttpMessage resp);
}
