package com.renrorex.datamine.network;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

/**
 * msgPack序列化对象
 */
class MapTypeRef extends TypeReference<Map<String, Object>> {
};
