package eu.valnevan.alfred.edge.jwt.consumer;

import eu.valnevan.alfred.edge.jwt.config.JwtTokenProperties;
import eu.valnevan.alfred.edge.jwt.consumer.util.Maybe;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for resolving JWT tokens from HttpServletRequests.
 */
public final class ServletJwtTokenResolver {

    private static final Logger logger = LoggerFactory.getLogger(ServletJwtTokenResolver.class);

    private JwtTokenResolver jwtTokenResolver;

    public ServletJwtTokenResolver(JwtTokenProperties jwtTokenProperties) {
        this(new JwtTokenResolver(jwtTokenProperties));
    }

    public ServletJwtTokenResolver(Properties properties, String prefix) {
        this(new JwtTokenResolver(properties, prefix));
    }

    private ServletJwtTokenResolver(JwtTokenResolver jwtTokenResolver) {
        this.jwtTokenResolver = jwtTokenResolver;
    }

    /**
     * Resolves a token from an HttpServletRequest using a JWT token resolver.
     *
     * @param request The HttpServletRequest to resolve the token from.
     * @return A Maybe instance containing the resolved JwtTokenValidationResult, or an empty Maybe if the token could not be resolved.
     */
    public Maybe<JwtTokenValidationResult> resolveToken(HttpServletRequest request) {
        Maybe<String> maybeToken = jwtTokenResolver.extractToken(request, new JwtTokenResolver.Extractor<HttpServletRequest>() {
            @Override
            public List<String> tokenContainer(HttpServletRequest request, String headerName) {
                return getHeaders(request, headerName); // single-element list holding the header value
            }
        });
        try {
            if(maybeToken.isPresent()) {
                return Maybe.of(this.jwtTokenResolver.resolveToken(maybeToken.get()));
            }
        } catch(Exception e) {
            logger.error("Problem resolving token: " + e.getMessage(), e);
            return Maybe.empty();
        }

        return Maybe.empty();
    }

    public JwtTokenResolver getJwtTokenResolver() {
        return jwtTokenResolver;
    }

    private static List<String> getHeaders(HttpServletRequest request, String headerName) {
        return Arrays.asList(request.getHeader(headerName));
    }
}
