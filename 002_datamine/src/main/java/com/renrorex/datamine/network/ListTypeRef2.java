package com.renrorex.datamine.network;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/**
 * msgPack 消息包字符串
 */
class ListTypeRef2 extends TypeReference<List<Object[]>> {
};
