package config

import kotlinx.serialization.json.Json

/** The app's one Json: the page, the server and the stored values may carry more than the app reads. */
val appJson = Json { ignoreUnknownKeys = true }
