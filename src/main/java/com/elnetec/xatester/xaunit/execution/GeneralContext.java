/*
 * A context for runs without an external run source. Its builder fills the fields kept by
 * AbstractContext, and build() wraps them in a GeneralContext that offers no skeletons.
 */
package com.elnetec.xatester.xaunit.execution;

import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.google.common.base.Optional;

import java.io.IOException;

/**
 * General purpose context. It can be used if no
 * external run context is available.
 * 
 *
 */

public class GeneralContext extends AbstractContext {

	public static class Builder extends AbstractContext.Builder<Builder, IContext> {

		@Override
		public Builder fromContext(IContext context) {
			super.fromContext(context);
			return this;
		}

		@Override
		public GeneralContext build() {
			return new GeneralContext(this);
		}

	}

	public static Builder createBuilder() {
		return new Builder();
	}

	protected GeneralContext(Builder builder) {
		super(builder);
	}

	/**
	 * Returns absent for every skeleton type, so callers get no skeleton from this context; the
	 * declared IOException is not thrown here.
	 */
	@Override
	public Optional<String> getSkeleton(IEnvironment.SkeletonType skeletonType) throws IOException {
		return Optional.absent();
	}

}
