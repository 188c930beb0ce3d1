package com.renrorex.datamine.network;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/**
 * 消息包序列化
 */
class ListTypeRef3 extends TypeReference<List<Object[]>> {
};
