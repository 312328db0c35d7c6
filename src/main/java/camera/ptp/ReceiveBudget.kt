package camera.ptp

/**
 * 慢速数据阶段的接收预算；CommandChannel 只看它是否存在。
 */
class ReceiveBudget
