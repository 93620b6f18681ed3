package cn.norrovia.module.sdk;

/**
 * The Xiaomi module's main class, named by its ad slots' getMainClassName().
 */
public class ULAdvXiaomi {
}
