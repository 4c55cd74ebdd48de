package io.evbenor.core.feat

/** A plugin of the meeting, as plugin updates list it. */
class DytePlugin(val id: String)
