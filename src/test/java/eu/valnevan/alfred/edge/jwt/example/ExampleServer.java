package eu.valnevan.alfred.edge.jwt.example;

import eu.valnevan.alfred.edge.jwt.consumer.JwtTokenValidationResult;
import eu.valnevan.alfred.edge.jwt.consumer.ServletJwtTokenResolver;
import eu.valnevan.alfred.edge.jwt.consumer.util.Maybe;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Example: Jetty with one servlet that answers a request carrying a good token with the
 * user name and the claims, and any other with 401.
 * Arguments: a properties file (keys behind the prefix {@code jwt}) and the port (default 8080).
 */
public final class ExampleServer {

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            properties.load(in);
        }
        ServletJwtTokenResolver resolver = new ServletJwtTokenResolver(properties, "jwt");
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                Maybe<JwtTokenValidationResult> result = resolver.resolveToken(request);
                if (result.isPresent()) {
                    response.getWriter().println(result.get().getUsername() + " " + result.get().getClaims());
                } else {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                }
            }
        }), "/*");
        Server server = new Server(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        server.setHandler(context);
        server.start();
        server.join();
    }
}
