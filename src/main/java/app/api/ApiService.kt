package app.api

import okhttp3.OkHttpClient

/**
 * The Drararen API (api.drararen.com): listFolder, getDownloadUrl, testCredentials and
 * addRemoteUpload are its extensions, and all of them send their requests through client.
 */
class ApiService(val client: OkHttpClient = OkHttpClient())
