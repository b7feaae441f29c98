/*
 * Encodes a request and a parameter-get response with HGV200's message classes, then parses the
 * same bytes with the matching Buf classes to check that the fields survive.
 */
package com.midevel.higate;

import static org.junit.Assert.*;

import org.junit.Test;

public class HGV200Test
{
	@Test
	public void requestDecodesAsEncoded()
	{
		// By position, 7 is refNo, the digits are the address, Tag is the param, then 5 flags, 42
		// seqNo, 60 validity and 1 adultRating, as the asserts read them back.
		HGV200.MsgRequest msg = new HGV200.MsgRequest(2, "Svc", "Sub", 7, "447700900001", "Tag", 5, 42, 60, 0, 1,
			new HGV200.OBS(), "", new HGV200.Subscr());
		HGV200.MsgRequestBuf buf = new HGV200.MsgRequestBuf(msg.buffer(), msg.size());
		assertEquals(HGV200.MID_REQUEST, buf.msgID);
		assertEquals(7, buf.refNo);
		assertEquals("447700900001", buf.addr);
		assertEquals("Tag", buf.param);
		assertEquals(5, buf.flags);
		assertEquals(42, buf.seqNo);
		assertEquals(60, buf.validity);
		assertEquals(1, buf.adultRating);
	}

	@Test
	public void paramGetResponseDecodesAsEncoded()
	{
		HGV200.MsgParamGetRsp msg = new HGV200.MsgParamGetRsp("Stats.Sends", 3);
		HGV200.MsgParamGetRspBuf buf = new HGV200.MsgParamGetRspBuf(msg.buffer(), msg.size());
		assertEquals("Stats.Sends", buf.paramName);
		// The numeric constructor sets type 4, while the string form carries its value in str
		// rather than num.
		assertEquals(4, buf.paramType);
		assertEquals(3, buf.num);

		msg = new HGV200.MsgParamGetRsp("Service", "News");
		buf = new HGV200.MsgParamGetRspBuf(msg.buffer(), msg.size());
		assertEquals("Service", buf.paramName);
		assertEquals("News", buf.str);
	}
}
