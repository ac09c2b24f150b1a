/*
 * Loads the example pack from the repository and checks its programs, directives, realtime options
 * and preprocessed sources; patches one program for Vulkan and compiles each stage to SPIR-V; and
 * checks that a pack built in a temporary folder loads a const option as a normal one and fails to
 * load once a program has an #error.
 */
package net.irisshaders.iris.pipeline;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.irisshaders.iris.gl.texture.InternalTextureFormat;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.PatchedShader;
import net.irisshaders.iris.pipeline.transform.vulkan.VulkanShaderPatcher;
import net.irisshaders.iris.shaderpack.option.RealtimeSettings;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.shaderpack.properties.PackRenderTargetDirectives;
import net.irisshaders.iris.vulkan.VulkanShaderCompiler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShaderPackTest {
	/**
	 * basedir is a system property; without it the path is resolved against the working directory,
	 * two folders up.
	 */
	static final Path PACK = Path.of(System.getProperty("basedir", "../.."), "example", "shaderpack");

	@Test
	void loadsTheExamplePacksPrograms() throws Exception {
		IrisRenderingPipeline pipeline = new IrisRenderingPipeline(PACK);

		ProgramSource world = pipeline.getProgram("gbuffers_basic").orElseThrow();
		assertArrayEquals(new int[]{0, 1}, world.getDirectives().getDrawBuffers());
		// the target formats that the pack declares, one of them a format that the mod adds
		assertEquals(Map.of(0, InternalTextureFormat.RGBA16F, 1, InternalTextureFormat.RGB565),
			PackRenderTargetDirectives.readFormats(world.getSources().values()));
		assertTrue(pipeline.getRealtimeSettings().isRealtime("BRIGHTNESS"));

		String composite = pipeline.getProgram("composite").orElseThrow().getFragmentSource().orElseThrow();
		// The #version line is still the first text after preprocessing.
		assertTrue(composite.startsWith("#version 430 core"), composite);
		// The include is resolved, TINT's default keeps its branch, and BRIGHTNESS reads its uniform.
		assertTrue(composite.contains("albedo.rgb *= tint.rgb"), composite);
		assertFalse(composite.contains("#include") || composite.contains("#if"), composite);
		assertTrue(composite.contains(RealtimeSettings.uniformName("BRIGHTNESS")), composite);

		ProgramSource compute = pipeline.getProgram("composite1").orElseThrow();
		// composite1 is a compute program: it has a compute source and no vertex source.
		assertTrue(compute.getComputeSource().isPresent() && compute.getVertexSource().isEmpty());
		assertTrue(pipeline.getProgram("final").isPresent());
		// A file under lib is not a program of its own, so this lookup is empty.
		assertTrue(pipeline.getProgram("lib/common").isEmpty());
	}

	@Test
	void patchedPackProgramCompilesToSpirV() throws Exception {
		ProgramSource world = new IrisRenderingPipeline(PACK).getProgram("gbuffers_basic").orElseThrow();
		// The patcher returns one source per stage, keyed by PatchShaderType, and the loop
		// compiles each entry.
		PatchedShader patched = VulkanShaderPatcher.patch(world.getSources());

		// The compiler is closed by try-with-resources once every stage is compiled.
		try (VulkanShaderCompiler compiler = new VulkanShaderCompiler()) {
			for (var stage : patched.sources().entrySet()) {
				var spirv = compiler.compile("gbuffers_basic", stage.getKey(), stage.getValue());
				// SPIR-V starts with its magic number.
				assertTrue(spirv.order(ByteOrder.LITTLE_ENDIAN).getInt(0) == 0x07230203, stage.getKey().name());
			}
		}
		// Inputs and the outputs between stages get their locations.
		String vertex = patched.sources().get(PatchShaderType.VERTEX);
		// The check pins the exact locations: 1 for the Color input and 0 for the vertexColor
		// output.
		assertTrue(vertex.contains("layout(location = 1) in vec4 Color") && vertex.contains("layout(location = 0) out vec4 vertexColor"), vertex);
	}

	@Test
	void brokenProgramsFailTheLoadAndUnusableRealtimeOptionsStayNormal(@TempDir Path pack) throws Exception {
		Path shaders = Files.createDirectories(pack.resolve("shaders"));
		// The trailing "// [0.5 1.0]" lists the values of the STRENGTH option, and
		// realtime.properties then asks for it as a float.
		Files.writeString(shaders.resolve("gbuffers_basic.vsh"), "#version 330 core\nconst float STRENGTH = 1.0; // [0.5 1.0]\nvoid main() {}\n");
		Files.writeString(shaders.resolve("gbuffers_basic.fsh"), "#version 330 core\nvoid main() {}\n");
		Files.writeString(shaders.resolve("realtime.properties"), "STRENGTH=float\n");
		// a const option cannot change without recompiling, so it is loaded as a normal option
		assertFalse(new IrisRenderingPipeline(pack).getRealtimeSettings().isRealtime("STRENGTH"));

		// #error stops the preprocessing of composite.fsh, so loading the whole pack throws
		// IOException rather than leaving that program out.
		Files.writeString(shaders.resolve("composite.fsh"), "#version 330 core\n#error the pack is broken\nvoid main() {}\n");
		Files.writeString(shaders.resolve("composite.vsh"), "#version 330 core\nvoid main() {}\n");
		assertThrows(IOException.class, () -> new IrisRenderingPipeline(pack));
	}
}
