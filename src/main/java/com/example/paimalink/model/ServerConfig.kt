/*
 * Holds a server list together with a version string and a salt.
 */
package com.example.paimalink.model

data class ServerConfig(
    val servers: List<String>, // 服务器列表
    val version: String,       // 版本号
    val salt: String           // 盐
)
