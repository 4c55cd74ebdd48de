package io.evbenor.core.hive

import io.evbenor.core.controllers.IMetaController
import io.evbenor.core.network.IApiClient
import io.evbenor.core.socket.socketservice.SockratesSocketService
import kotlinx.serialization.json.Json

/** Hive node requests of a meeting. */
interface HiveNodeSocketHandler

/** Hive node requests over the socket service. */
class DefaultHiveNodeSocketHandler(
    socketService: SockratesSocketService,
    json: Json,
    metaController: IMetaController,
    apiClient: IApiClient,
) : HiveNodeSocketHandler

/** Hive media-server requests over the socket service. */
class DefaultHiveSFUSocketHandler(socketService: SockratesSocketService)
