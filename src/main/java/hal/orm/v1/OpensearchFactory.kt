/*
 * Builds an OpenSearch client for a single host that sends the configured username and password as
 * HTTP basic credentials; the repository builds a new one for each operation.
 */
package hal.orm.v1

import org.apache.http.HttpHost
import org.apache.http.auth.AuthScope
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.impl.client.BasicCredentialsProvider
import org.opensearch.client.RestClient
import org.opensearch.client.json.jackson.JacksonJsonpMapper
import org.opensearch.client.opensearch.OpenSearchClient
import org.opensearch.client.transport.rest_client.RestClientTransport

class OpensearchFactory(
    private val opensearchHost: String,
    private val opensearchPort: Int,
    private val opensearchProtocol: String,
    private val opensearchUser: String,
    private val opensearchPass: String
) {

    fun build(): OpenSearchClient {
        val host = HttpHost(opensearchHost, opensearchPort, opensearchProtocol)
        val basicCredentialsProvider = BasicCredentialsProvider()
        // Credentials are bound to this host's AuthScope, so they are offered only for that host
        // and port.
        basicCredentialsProvider.setCredentials(
            AuthScope(host),
            UsernamePasswordCredentials(opensearchUser, opensearchPass)
        )

        val client = RestClient.builder(host)
            .setHttpClientConfigCallback { cb -> cb.setDefaultCredentialsProvider(basicCredentialsProvider) }
            .build()

        // Jackson handles the JSON mapping of requests and hit sources.
        val transport = RestClientTransport(client, JacksonJsonpMapper())
        return OpenSearchClient(transport)
    }
}
