// Stand-in for the game's renderer (a host, not part of this project): only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The subpasses of a render pass and the color attachment formats each writes, by location.
 */
public record RenderPassLayout(List<Subpass> subpasses) {
	public static Builder builder() {
		return new Builder();
	}

	public record Subpass(String name, List<Builder.Attachment> colorAttachments) {
	}

	public static final class Builder {
		private final List<RenderPassLayout.Subpass> subpasses = new ArrayList<>();

		public Subpass subpass(String name) {
			return new Subpass(this, name);
		}

		public RenderPassLayout build() {
			return new RenderPassLayout(List.copyOf(subpasses));
		}

		public record Attachment(GpuFormat format) {
		}

		public static final class Subpass {
			private final Builder builder;
			private final String name;
			private final Attachment[] colorAttachments = new Attachment[8];
			private int count;

			private Subpass(Builder builder, String name) {
				this.builder = builder;
				this.name = name;
			}

			/**
			 * At most 4 color attachments, at locations 0 to 3.
			 */
			public Subpass withColorAttachment(Attachment attachment, int location) {
				if (location < 0 || location >= 4) {
					throw new IllegalArgumentException("color attachment location " + location + " is not below 4");
				}
				colorAttachments[location] = attachment;
				count = Math.max(count, location + 1);
				return this;
			}

			public Builder end() {
				builder.subpasses.add(new RenderPassLayout.Subpass(name, Arrays.asList(Arrays.copyOf(colorAttachments, count))));
				return builder;
			}
		}
	}
}
